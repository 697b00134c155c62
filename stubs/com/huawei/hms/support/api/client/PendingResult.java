/* Stand-in for the HMS SDK's pending result (not served): await() gives the call's result. */
package com.huawei.hms.support.api.client;

public interface PendingResult<R> {
    R await();
}
