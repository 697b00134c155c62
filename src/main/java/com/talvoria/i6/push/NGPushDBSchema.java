/*
 * Names the SQLite table and columns where NGPush records received message ids with their
 * timestamps, for duplicate checks and two-day pruning.
 */
package com.talvoria.i6.push;

import android.provider.BaseColumns;

public class NGPushDBSchema {
    private NGPushDBSchema () {}

    /* Inner class that defines the table contents */
    public static class MessageEntry implements BaseColumns {
        public static final String TABLE_NAME = "ngpush_message";
        public static final String COLUMN_MESSAGE_ID = "message_id";
        public static final String COLUMN_TIMESTAMP = "timestamp";
    }
}
