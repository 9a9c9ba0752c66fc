/*
 * Opens ads_event.db at version 1 and creates its one table, event_data, whose rows map onto
 * ConfigRecord. onUpgrade does nothing, so raising the version keeps the old schema.
 */
package com.android.ads.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored events: type '0' waiting, '2' sending, '1' sent.
 */
public class EventDbHelper extends SQLiteOpenHelper {

    public EventDbHelper(Context context) {
        super(context, "ads_event.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows inserted without a type get '0', so new events start out waiting.
        db.execSQL("CREATE TABLE event_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, send INTEGER,"
                + " start_time INTEGER, timing INTEGER, param TEXT, type TEXT DEFAULT '0')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
