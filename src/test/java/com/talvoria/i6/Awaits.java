/*
 * Polls condition every 20 ms on the calling thread and fails the test if it is still false after
 * about 10 seconds.
 */
package com.talvoria.i6;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/** Waits for what the push module's background threads do. */
public final class Awaits {
    private Awaits() {
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
