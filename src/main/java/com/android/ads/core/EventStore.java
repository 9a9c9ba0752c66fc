/*
 * SQLite access to the event_data table, whose type column holds a send state: '0' waiting, '2'
 * sending and '1' sent. Rows move from '0' to '2' when a send begins and from '2' to '1' on
 * success, and rows in state '1' are deleted. Each operation asks the helper for a writable
 * database. The whole table is updated at once rather than by row id.
 */
package com.android.ads.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.ads.data.EventDbHelper;
import com.android.model.ConfigRecord;

import java.util.ArrayList;

/**
 * 数据存储
 */
public class EventStore {
    private static EventStore instance;

    private EventDbHelper dbHelper;

    private EventStore(Context context) {
        dbHelper = new EventDbHelper(context);
    }

    /**
     * Lazy singleton; the context from the first call is the one the database helper is built
     * with.
     */
    protected static EventStore getInstance(Context context) {
        if (instance == null) {
            synchronized (EventStore.class) {
                if (instance == null) {
                    instance = new EventStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * 查询所有"发送中"(type = '2')的数据
     */
    protected ArrayList<ConfigRecord> querySendingEvents() {
        // Selects every column of the rows whose type is '2'; the columns are then read by name
        // into ConfigRecord fields.
        Cursor c = getWritableDb().query(
                "event_data",
                null,
                "type=?",
                new String[]{"2"},
                null,
                null,
                null
        );
        ArrayList<ConfigRecord> list = new ArrayList<>();
        while (c.moveToNext()) {
            ConfigRecord record = new ConfigRecord();
            record.setId(c.getInt(c.getColumnIndex("_id")));
            record.setName(c.getString(c.getColumnIndex("name")));
            record.setSend(c.getLong(c.getColumnIndex("send")));
            record.setStartTime(c.getLong(c.getColumnIndex("start_time")));
            record.setTiming(c.getLong(c.getColumnIndex("timing")));
            record.setParam(c.getString(c.getColumnIndex("param")));
            record.setType(c.getString(c.getColumnIndex("type")));

            list.add(record);
        }
        // The cursor is closed once all rows have been copied into the list, so the returned
        // records do not depend on it.
        c.close();

        return list;
    }

    /**
     * 将"发送中"的数据标记为"已发送"
     */
    protected void markSendingAsSent() {
        // Called only after a successful post, so rows that were promoted but never acknowledged
        // stay in state '2'.
        String sql = "UPDATE event_data SET type = '1' WHERE type = '2'";
        getWritableDb().execSQL(sql);
    }

    /**
     * 更新待发送事件状态为"发送中"
     */
    protected void markReadyToSend() {
        // Moves every waiting row into the sending batch in a single statement.
        String sql = "UPDATE event_data SET type = '2' WHERE type = '0'";
        getWritableDb().execSQL(sql);
    }

    /**
     * 删除已发送的数据
     */
    protected void deleteSentEvents() {
        // Deletes the rows whose upload was acknowledged.
        String sql = "DELETE FROM event_data WHERE type = '1'";
        getWritableDb().execSQL(sql);
    }

    private SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }
}
