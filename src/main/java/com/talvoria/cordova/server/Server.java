/*
 * Holds one process-wide integer, starting at 0, behind class-level locks so every thread reads
 * the latest value set.
 */
package com.talvoria.cordova.server;

/** Keeps the badge count of the app's icon. */
public class Server {
    private static int count = 0;

    public static synchronized int getCount() {
        return count;
    }

    public static synchronized void setCount(int value) {
        count = value;
    }
}
