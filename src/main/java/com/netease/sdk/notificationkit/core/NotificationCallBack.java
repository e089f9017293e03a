/*
 * Declares a single no-argument callback with no return value.
 */
package com.netease.sdk.notificationkit.core;

public interface NotificationCallBack {
    void onCallBack();
}
