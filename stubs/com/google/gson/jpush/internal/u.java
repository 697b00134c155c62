/*
 * Stand-in for the reader-access base type of JPush's embedded JSON library (the JPush SDK is not
 * served). The reader's package hands out its implementation (com.google.gson.jpush.b.b, package
 * private) through INSTANCE: com.google.gson.jpush.b.a puts one there when it loads.
 */
package com.google.gson.jpush.internal;

import com.google.gson.jpush.b.a;

public abstract class u {
    public static u INSTANCE;

    /** Promotes the name that reader is about to return to a value. */
    public abstract void a(a reader);
}
