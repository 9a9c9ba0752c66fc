/*
 * Buffers event records and drives their upload to the server. A singleton holds an in-memory
 * pending list, the persisted EventStore and a StampSender that posts JSON and reports back
 * through onSuccess and onFailure. Messages to FlushHandler either add a record (what 1) or
 * trigger a flush (what 0). A flush clears the pending list and then reloads persisted events.
 * Loading purges sent rows, promotes waiting rows to sending and posts every sending row as one
 * JSON payload; a successful post marks those rows sent.
 */
package com.android.ads.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.ads.data.SettingsStore;
import com.android.model.ConfigRecord;
import com.android.ads.util.DebugChecker;
import com.android.ads.util.EventJsonUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 发送数据 buffer，也是数据读取中心
 */
public class EventBuffer implements StampSender.SendCallback {
    /**
     * Wait before a scheduled flush; each added record removes the queued flush and starts this 30
     * second wait again.
     */
    private final long flushDelayMs = 30000;
    /**
     * Pending size that forces an immediate flush: with 9 records held, adding the 10th gives 10
     * >= 10 and flushes at once.
     */
    private final long flushThreshold = 10;

    private static EventBuffer instance;
    /**
     * Static and replaced by each constructor call; the handler's own code posts flush messages
     * through this field rather than through itself.
     */
    private static FlushHandler flushHandler;

    private Context context;
    private EventStore eventStore;
    private StampSender sender;
    private ArrayList<ConfigRecord> pendingEvents;

    /**
     * The sender's listener is set before loadStoredEvents runs, so an upload started from the
     * constructor can still report success back here.
     */
    private EventBuffer(Context context) {
        this.context = context;
        pendingEvents = new ArrayList<>();
        flushHandler = new FlushHandler(this);

        eventStore = EventStore.getInstance(context);
        sender = new StampSender(context);
        sender.setListener(this);

        //check saved data
        loadStoredEvents(context);
    }

    /**
     * The context passed by the first caller is the one kept; contexts passed on later calls are
     * ignored.
     */
    protected static EventBuffer getInstance(Context context) {
        if (instance == null) {
            synchronized (EventBuffer.class) {
                if (instance == null) {
                    instance = new EventBuffer(context);

                }
            }
        }
        return instance;
    }

    /**
     * Order matters: rows already marked sent are deleted first, then waiting rows become sending,
     * then every sending row is read. Rows left in the sending state by an earlier post that never
     * succeeded are therefore posted again together with the new ones.
     */
    protected void loadStoredEvents(Context context) {
        if (DebugChecker.isEnabled(context)) {
            boolean isSend = SettingsStore.getInstance(context).getBoolean("key_is_send", false);
            if (!isSend) {
                if (eventStore == null) {
                    eventStore = EventStore.getInstance(context);
                }

                eventStore.deleteSentEvents();

                eventStore.markReadyToSend();

                ArrayList<ConfigRecord> datas = eventStore.querySendingEvents();
                // An empty result makes no network call.
                if (datas.size() > 0) {
                    sendEvents(datas);
                }
            }
        }
    }

    /**
     * The caller's list is cleared after being handed off, so it must not be read again
     * afterwards.
     */
    private void sendEvents(ArrayList<ConfigRecord> events) {
        String postData = EventJsonUtil.toJson(events);
        //send stamp
        sender.sendStamp(postData);

        events.clear();
    }

    /**
     * Only the in-memory list is dropped here; what gets posted comes from the store through
     * loadStoredEvents.
     */
    private void flushPending() {
        pendingEvents.clear();
        loadStoredEvents(context);
    }

    @Override
    public void onSuccess() {
        // Rows in state '2' become '1' and are deleted by the next loadStoredEvents.
        eventStore.markSendingAsSent();
    }

    @Override
    public void onFailure() {

    }

    /**
     * Holds its owner through a SoftReference and silently drops any message once that reference
     * has been cleared.
     */
    private static class FlushHandler extends Handler {
        SoftReference<EventBuffer> ownerRef;

        FlushHandler(EventBuffer owner) {
            ownerRef = new SoftReference<>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            if (ownerRef.get() == null) return;

            ConfigRecord cr;

            switch (message.what) {
                case 0:
                    ownerRef.get().flushPending();
                    break;
                case 1:
                    //add new pending event
                    cr = (ConfigRecord) message.obj;

                    ownerRef.get().pendingEvents.add(cr);

                    // At the threshold the queued delayed flush is removed and the flush runs now;
                    // below it the delayed flush is rescheduled, so records arriving less than 30
                    // seconds apart keep pushing the flush back.
                    if (ownerRef.get().pendingEvents.size() >= ownerRef.get().flushThreshold) {
                        //direct flush
                        flushHandler.removeMessages(0);
                        ownerRef.get().flushPending();
                    } else {
                        //delay flush
                        flushHandler.removeMessages(0);
                        flushHandler.sendEmptyMessageDelayed(0, ownerRef.get().flushDelayMs);
                    }
                    break;
            }
        }
    }
}
