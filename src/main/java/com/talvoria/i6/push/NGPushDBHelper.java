/*
 * Creates the push module's SQLite database with one table of received message ids and their
 * timestamps.
 */
package com.talvoria.i6.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NGPushDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ngpush.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases the next time they
     * are opened.
     */
    private static final int DATABASE_VERSION = 1;

    public NGPushDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps row ids from being reused after deletions, so every inserted message
        // gets a fresh, increasing _ID.
        db.execSQL("CREATE TABLE " + NGPushDBSchema.MessageEntry.TABLE_NAME + " ("
                + NGPushDBSchema.MessageEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NGPushDBSchema.MessageEntry.COLUMN_MESSAGE_ID + " TEXT, "
                + NGPushDBSchema.MessageEntry.COLUMN_TIMESTAMP + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
