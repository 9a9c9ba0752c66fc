/*
 * Plain holder of one event_data row, filled by setters and read by EventJsonUtil to build the
 * posted JSON.
 */
package com.android.model;

/**
 * One stored event row of event_data, its members named after the columns.
 */
public class ConfigRecord {
    private int id;
    private String name;
    /**
     * send, start_time and timing are longs because the table's INTEGER columns hold up to 64
     * bits.
     */
    private long send;
    private long startTime;
    private long timing;
    private String param;
    /**
     * Holds the row's send state as text, '0', '1' or '2', not as a number.
     */
    private String type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSend() {
        return send;
    }

    public void setSend(long send) {
        this.send = send;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTiming() {
        return timing;
    }

    public void setTiming(long timing) {
        this.timing = timing;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
