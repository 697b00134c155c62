/*
 * Numbers notifications from 2001 upward, one new id per call.
 */
package com.talvoria.i6.push;

/** MIUI's badge counts the notifications shown, so each message gets its own id. */
public class XiaomiNotification extends NGNotification {
    private static int nextNotificationId = 2001;

    @Override
    protected int getNotificationId() {
        // Uses the class lock because the static counter is shared; ids restart at 2001 in each
        // new process.
        synchronized (XiaomiNotification.class) {
            return nextNotificationId++;
        }
    }
}
