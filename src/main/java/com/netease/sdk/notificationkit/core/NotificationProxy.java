/*
 * Plain holder that carries the builder, the built notification and the manager from the factory
 * to its callers.
 */
package com.netease.sdk.notificationkit.core;

import android.app.Notification;
import android.app.NotificationManager;

public class NotificationProxy {
    public Notification.Builder builder;
    public Notification notification;
    public NotificationManager notificationManager;
}
