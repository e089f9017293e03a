package com.netease.sdk.notificationkit;

import android.content.Context;

import com.netease.sdk.notificationkit.core.NotificationFactory;
import com.netease.sdk.notificationkit.core.NotificationProxy;
import com.netease.sdk.notificationkit.core.NotificationTask;
import com.netease.sdk.notificationkit.utils.NotificationLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows a download's progress in a notification: one NotificationTask per listen name, which polls
 * the downloader's listener until the download finishes or the downloader stops listening.
 */
public class NotificationKitManager {
    private static final NotificationKitManager sInstance = new NotificationKitManager();

    private final Map<String, NotificationTask> mTasks = new ConcurrentHashMap<>();

    public static NotificationKitManager getInstance() {
        return sInstance;
    }

    /**
     * Posts the notification and polls listener every interval milliseconds; speedMode is
     * Constant.SPEED_AVG or SPEED_INSTANT. A name that is already listened to is left as it is.
     */
    public void startListen(Context context, String listenName, long interval, int speedMode, NotificationListener listener) {
        // A second start for the same name neither reposts the notification nor replaces the task,
        // so its interval, listener and context are ignored.
        if (mTasks.containsKey(listenName)) {
            NotificationLogger.d("already listening: " + listenName);
            return;
        }
        NotificationProxy proxy = NotificationFactory.createNotification(context);
        // The notification id is the name's hash, so two names with the same hash share one
        // notification.
        proxy.notificationManager.notify(listenName.hashCode(), proxy.notification);
        mTasks.put(listenName, new NotificationTask(interval, speedMode, listenName, listener, proxy, context));
    }

    /** The downloader stops listening: the final state is flushed, then the task removes itself. */
    public void stopListen(Context context, String listenName) {
        NotificationTask task = mTasks.get(listenName);
        // An unknown or already removed name does nothing.
        if (task != null) {
            task.initiativeFlushNotification(context);
        }
    }

    public void removeTimer(String listenName) {
        // Only forgets the task; after this the name can be listened to again.
        mTasks.remove(listenName);
        NotificationLogger.d("removed: " + listenName);
    }
}
