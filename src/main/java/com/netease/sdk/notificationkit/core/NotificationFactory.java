/*
 * Builds an ongoing download-progress notification and hands back its Builder, the built
 * Notification and the NotificationManager in a NotificationProxy, without posting it.
 * createNotification picks the path by API level: from Android O a notification channel is created
 * first and the builder is bound to it, while older systems use the channel-less builder. Both
 * paths make a PendingIntent that targets the class of the passed context. They use the
 * "notificationkit" drawable as the small icon when the app has one, or else the app icon. Both
 * start a determinate bar at 0 of 100. Callers keep the returned builder to update and re-post the
 * notification later.
 */
package com.netease.sdk.notificationkit.core;

import static com.netease.sdk.notificationkit.common.Constant.NOTIFICATION_ID;
import static com.netease.sdk.notificationkit.common.Constant.NOTIFICATION_NAME;
import static com.netease.sdk.notificationkit.common.Constant.NOTIFY_ID;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.netease.sdk.notificationkit.R;
import com.netease.sdk.notificationkit.utils.NotificationLogger;
import com.netease.sdk.notificationkit.utils.NotificationUtils;

public class NotificationFactory {

    /***
     * 创建进度通知栏
     */
    public static NotificationProxy createNotification(Context context) {
        NotificationLogger.d("开始创建下载通知栏");
        NotificationProxy proxy;
        // NotificationChannel exists only from API 26, so older systems must take the other
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            proxy = getNotificationOnAndroidO(context);
        } else {
            proxy = getNotificationOnAndroidJ(context);
        }
        NotificationLogger.d("创建下载通知栏成功");
        return proxy;
    }

    private static NotificationProxy getNotificationOnAndroidO(Context context) {
        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity; a
        // plain intent then serves, as setClass names the target anyway.
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        // setClass replaces whatever component the launch intent named, so a tap always targets
        // the class of the context passed in.
        intent.setClass(context, context.getClass());
        // If that activity is already in the task, the activities above it are cleared and the
        // existing instance receives the intent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        // From Android S a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there. FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code NOTIFY_ID
        // take this intent's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification = null;
        NotificationProxy proxy = new NotificationProxy();
        // getIdentifier returns 0 when the app has no drawable of that name, and this value
        // decides the small icon below.
        int resID = context.getResources().getIdentifier("notificationkit", "drawable", context.getPackageName());
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID, NOTIFICATION_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second channel, so repeated
        // calls are harmless.
        manager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_ID);
        if (resID != 0) {
            // setOngoing keeps the user from swiping it away, and setOnlyAlertOnce stops later
            // progress updates from alerting again.
            notification = builder.setContentTitle(NotificationUtils.getString(context, R.string.netease_notificationkit_sdk__download_prepare))
                    .setContentText("")
                    .setSmallIcon(resID)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, false)
                    .setDefaults(8)
                    .build();
        } else {
            // 资源id不存在,弹出默认通知栏,无法个性化配置
            notification = builder.setContentTitle(NotificationUtils.getString(context, R.string.netease_notificationkit_sdk__download_prepare))
                    .setContentText("")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, false)
                    .setDefaults(8)
                    .build();
        }
        // The builder is kept along with the first build because later updates change this same
        // builder and build it again.
        proxy.builder = builder;
        proxy.notification = notification;
        proxy.notificationManager = manager;
        return proxy;
    }

    /**
     * Same as the Android O path except that no channel is created and the builder has no channel
     * id.
     */
    private static NotificationProxy getNotificationOnAndroidJ(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        intent.setClass(context, context.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // No mutability flag is added here, because this path only runs below Android O.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;
        NotificationProxy proxy = new NotificationProxy();
        int resID = context.getResources().getIdentifier("notificationkit", "drawable", context.getPackageName());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (resID != 0) {
            notification = builder.setContentTitle(NotificationUtils.getString(context, R.string.netease_notificationkit_sdk__download_prepare))
                    .setContentText("")
                    .setSmallIcon(resID)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, false)
                    .setDefaults(8)
                    .build();
        } else {
            // 资源id不存在,弹出默认通知栏,无法个性化配置
            notification = builder.setContentTitle(NotificationUtils.getString(context, R.string.netease_notificationkit_sdk__download_prepare))
                    .setContentText("")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, false)
                    .setDefaults(8)
                    .build();
        }
        proxy.builder = builder;
        proxy.notification = notification;
        proxy.notificationManager = manager;
        return proxy;
    }
}
