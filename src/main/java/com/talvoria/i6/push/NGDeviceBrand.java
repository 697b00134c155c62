/*
 * The two device classes that NGDevice.getDeviceBrand tells apart by manufacturer.
 */
package com.talvoria.i6.push;

public enum NGDeviceBrand {
    XIAOMI,
    OTHER
}
