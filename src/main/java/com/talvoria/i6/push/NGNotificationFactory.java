/*
 * Picks XiaomiNotification for the XIAOMI brand and NGNotification for any other brand.
 */
package com.talvoria.i6.push;

public class NGNotificationFactory {
    public static NGNotification getNotification(NGDeviceBrand device) {
        return NGDeviceBrand.XIAOMI.equals(device) ? new XiaomiNotification() : new NGNotification();
    }
}
