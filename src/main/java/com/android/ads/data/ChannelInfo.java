package com.android.ads.data;

/**
 * Channel and sub-channel that the SDK server attributes the install to.
 */
public class ChannelInfo {
    /**
     * Each value stays null until its setter runs.
     */
    private String channel;
    private String subChannel;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSubChannel() {
        return subChannel;
    }

    public void setSubChannel(String subChannel) {
        this.subChannel = subChannel;
    }
}
