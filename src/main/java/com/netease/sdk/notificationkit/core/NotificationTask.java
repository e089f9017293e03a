/*
 * Keeps one download notification in step with a NotificationListener. The constructor schedules a
 * repeating poll that starts at once, and each poll reads code, size and bytes from onReceiveData.
 * Code 0 updates the bar, the percentage, the formatted size and the speed. Code 1, after a
 * started run, marks the download finished, makes the notification dismissable and stops polling.
 * initiativeFlushNotification stops polling, takes a final sample and resets the shared state.
 * After NOTIFICATION_FLUSH_TIME it posts a finished or stopped state, cancels singleTimer and asks
 * NotificationKitManager to remove the entry for listenName. Every post uses listenName.hashCode()
 * as the notification id, so one name owns one notification slot.
 */
package com.netease.sdk.notificationkit.core;

import static com.netease.sdk.notificationkit.common.Constant.NOTIFICATION_FLUSH_TIME;
import static com.netease.sdk.notificationkit.common.Constant.NOTIFICATION_PROGRESS_TITLE;
import static com.netease.sdk.notificationkit.common.Constant.SPEED_AVG;
import static com.netease.sdk.notificationkit.common.Constant.SPEED_INSTANT;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.sdk.notificationkit.NotificationKitManager;
import com.netease.sdk.notificationkit.NotificationListener;
import com.netease.sdk.notificationkit.R;
import com.netease.sdk.notificationkit.utils.NotificationLogger;
import com.netease.sdk.notificationkit.utils.NotificationUtils;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Drives one listened download. timer polls the listener repeatedly, and singleTimer runs the
 * final delayed refresh once. Both share preSize, startTime and started across threads.
 */
public class NotificationTask {
    /**
     * preSize = -1 means no earlier sample yet. startTime = -1 means the start time is not
     * recorded yet.
     */
    private volatile long preSize = -1;
    private volatile long startTime = -1;
    /**
     * Poll period in milliseconds; initiativeFlushNotification reuses it as the time window for
     * the instant speed.
     */
    private long mFreshInterval = 1000;
    private volatile boolean started = false;
    /**
     * Each Timer runs its tasks on its own background thread, and a cancelled Timer cannot be
     * scheduled again.
     */
    private final Timer timer;
    private final Timer singleTimer;

    private int speedMode = SPEED_AVG;
    private NotificationProxy proxy;
    private NotificationListener listener;
    private String listenName;

    /**
     * If scheduling throws, for example IllegalArgumentException from Timer.schedule for a period
     * of 0 or less, the error is only logged and the task never polls.
     */
    public NotificationTask(long interval, int mode, String listenName, NotificationListener listener, NotificationProxy proxy, Context context) {
        timer = new Timer();
        singleTimer = new Timer();
        try {
            this.proxy = proxy;
            this.listener = listener;
            this.listenName = listenName;
            mFreshInterval = interval;
            speedMode = mode;
            // The delay of 0 makes the first poll run right away on the timer thread, so the proxy
            // must already be fully built.
            timer.schedule(createTimerTask(interval, mode, listener, proxy, context), 0, interval);
            NotificationLogger.d("通知栏时钟启动");
        } catch (Exception e) {
            if (timer != null) {
                timer.cancel();
                NotificationLogger.d("通知栏时钟关闭");
            }
            preSize = -1;
            startTime = -1;
            started = false;
            e.printStackTrace();
            NotificationLogger.d("展示通知栏出现错误");
        }
    }

    /**
     * Exposes the one-shot timer that runs the delayed final refresh.
     */
    public Timer getSingleTimer() {
        return singleTimer;
    }

    /**
     * Once the delayed refresh has run, singleTimer has cancelled itself, so a second call makes
     * singleTimer.schedule throw IllegalStateException.
     */
    public void initiativeFlushNotification(Context context) {
        // Timer.cancel stops future polls but does not interrupt a poll that is already running,
        // and that poll may still post once.
        timer.cancel();
        NotificationProxy tmpProxy = proxy;
        NotificationManager manager = null;
        Notification.Builder builder = null;
        if (tmpProxy != null) {
            builder = tmpProxy.builder;
            manager = proxy.notificationManager;
        }
        // The listener must return a non-null object; optInt and optLong give 0 when a key is
        // missing.
        JSONObject jsonObject = listener.onReceiveData();
        int code = jsonObject.optInt("code");
        long size = jsonObject.optLong("size");
        long bytes = jsonObject.optLong("bytes");
        // Example: 512 of 2048 bytes gives 25.0. When size is 0 the result is NaN (0 of 0) or
        // Infinity, settled below.
        float progress = (float) bytes / size * 100;
        String speed = "0";
        if (speedMode == SPEED_AVG) {
            speed = NotificationUtils.getInternetSpeed(bytes, startTime);
        } else if (speedMode == SPEED_INSTANT) {
            // With no earlier sample the window is counted from 0 bytes, so the first reading is
            // bytes over mFreshInterval.
            if (preSize == -1) {
                speed = NotificationUtils.getInternetSpeed(0, bytes, mFreshInterval);
            } else {
                speed = NotificationUtils.getInternetSpeed(preSize, bytes, mFreshInterval);
            }
            preSize = bytes;
        }
        // Clamping caps Infinity, and overshoot when bytes exceeds size. NaN counts as 0 %.
        if (progress > 100) progress = 100;
        if (Float.isNaN(progress)) progress = 0;
        String sizeStr = NotificationUtils.getTransformSize(size);
        // Rounds half-up to one decimal, so 33.333 becomes 33.3.
        float progressFormat = new BigDecimal(progress).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        String speedStr = speed;
        NotificationLogger.d("主动刷新数据，code: " + code + " size: " + size + " bytes: " + bytes);

        // The shared fields are reset now, before the delay, because the delayed task uses only
        // its own captured copies.
        started = false;
        preSize = -1;
        startTime = -1;
        // Effectively final copies are needed so the anonymous TimerTask can capture them.
        Notification.Builder finalBuilder = builder;
        NotificationManager finalNotificationManager = manager;
        // 延迟刷新最终状态，使通知栏可以被点击删除
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (finalBuilder != null && finalNotificationManager != null) {
                    finalBuilder.setAutoCancel(true);
                    // Only code 1 shows "finished"; any other code, including 0 and -1, shows
                    // "stopped".
                    if (code == 1) {
                        finalBuilder.setContentTitle(NotificationUtils.getString(context, R.string.netease_notificationkit_sdk__download_finish));
                        NotificationLogger.d("主动刷新数据，Content: 下载已完成");
                    } else {
                        finalBuilder.setContentTitle(NotificationUtils.getString(context, R.string.netease_notificationkit_sdk__download_stop));
                        NotificationLogger.d("主动刷新数据，Content: 下载已停止");
                    }
                    // The int cast truncates, so 33.3 gives a bar at 33, while 99.96 was already
                    // rounded up to 100.0 and gives 100.
                    finalBuilder.setProgress(100, (int) progressFormat, false);
                    // With 25.0 % the text reads "25.0%-", then the size string, a dash, the speed
                    // and "/S".
                    finalBuilder.setContentText(progressFormat + "%" + "-" + sizeStr + "-" + speedStr + "/S");
                    NotificationLogger.d("initiativeFlushNotification方法刷新值为: " + progressFormat + "%" + "-" + sizeStr + "-" + speedStr + "/S");
                    // The id is the same one the polls used, so this replaces the existing
                    // notification instead of adding one.
                    finalNotificationManager.notify(listenName.hashCode(), finalBuilder.build());
                    NotificationLogger.d("initiativeFlushNotification方法刷新Notification 使其可以被点击删除");
                    NotificationLogger.d("initiativeFlushNotification方法刷新Notification hashCode: " + listenName.hashCode());
                } else {
                    NotificationLogger.d("主动刷新失败，Notification.Builder或NotificationManager对象为null");
                }
                NotificationLogger.d("主动关闭延迟刷新Timer对象 " + timer);
                // Cancelling from inside its own task lets this run finish and then ends the timer
                // thread.
                singleTimer.cancel();
                NotificationLogger.d("主动移除延迟刷新Timer对象 " + timer);
                NotificationKitManager.getInstance().removeTimer(listenName);
            }
        };
        // Runs once, NOTIFICATION_FLUSH_TIME (1500) milliseconds later.
        singleTimer.schedule(task, NOTIFICATION_FLUSH_TIME);
    }

    /**
     * The title property is read once here, so every poll of this task uses the same title.
     */
    private TimerTask createTimerTask(long interval, int mode, NotificationListener listener, NotificationProxy proxy, Context context) {
        Notification.Builder builder = null;
        NotificationManager manager = null;
        if (proxy != null) {
            builder = proxy.builder;
            manager = proxy.notificationManager;
        }
        String progressTitle = SdkMgr.getInst().getPropStr(NOTIFICATION_PROGRESS_TITLE, "");
        NotificationLogger.d("progressTitle: " + progressTitle);
        // The property is cleared after it is read, so the custom title applies to this task only.
        // The next task uses the default title unless the property is set again.
        SdkMgr.getInst().setPropStr(NOTIFICATION_PROGRESS_TITLE, "");
        NotificationLogger.d("progressTitle: reset");
        Notification.Builder finalBuilder = builder;
        NotificationManager finalNotificationManager = manager;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // With a null builder every poll does nothing, yet the timer keeps running.
                if (finalBuilder != null) {
                    JSONObject jsonObject = listener.onReceiveData();
                    int code = jsonObject.optInt("code");
                    long size = jsonObject.optLong("size");
                    long bytes = jsonObject.optLong("bytes");
                    NotificationLogger.d("code: " + code + " size: " + size + " bytes " + bytes);
                    if (code == 0) {
                        started = true;
                        // The first code-0 poll fixes the start time used by the average speed.
                        if (startTime == -1) {
                            startTime = System.currentTimeMillis();
                        }
                        // Example: 512 of 2048 bytes gives 25.0. A size of 0 gives NaN for 0 bytes
                        // or Infinity otherwise.
                        float progress = (float) bytes / size * 100;
                        String sizeStr = NotificationUtils.getTransformSize(size);
                        String speed = "0";
                        if (mode == SPEED_AVG) {
                            speed = NotificationUtils.getInternetSpeed(bytes, startTime);
                        } else if (mode == SPEED_INSTANT) {
                            if (preSize == -1) {
                                speed = NotificationUtils.getInternetSpeed(0, bytes, interval);
                            } else {
                                speed = NotificationUtils.getInternetSpeed(preSize, bytes, interval);
                            }
                            preSize = bytes;
                        }
                        // NaN fails this test because every comparison with NaN is false, so that
                        // poll posts nothing. Infinity passes and is capped to 100 on the next
                        // line.
                        if (progress >= 0) {
                            if (progress > 100) progress = 100;
                            float progressFormat = new BigDecimal(progress).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                            finalBuilder.setProgress(100, (int) progressFormat, false);
                            // A non-empty custom title read at creation wins; otherwise the
                            // default describe string is used.
                            if (!TextUtils.isEmpty(progressTitle)) {
                                finalBuilder.setContentTitle(progressTitle);
                                NotificationLogger.d("setContentTitle: " + progressTitle);
                            } else {
                                finalBuilder.setContentTitle(NotificationUtils.getString(context, R.string.netease_notificationkit_sdk__download_describe));
                                NotificationLogger.d("setContentTitle: 正在后台下载游戏资源包");
                            }
                            finalBuilder.setContentText(progressFormat + "%" + "-" + sizeStr + "-" + speed + "/S");
                            finalNotificationManager.notify(listenName.hashCode(), finalBuilder.build());
                            NotificationLogger.d("TimerTask方法刷新Notification hashCode: " + listenName.hashCode());
                        }
                    } else if (code == 1 && started) {
                        NotificationLogger.d("code: " + code);
                        started = false;
                        preSize = -1;
                        startTime = -1;
                        // Auto-cancel makes a tap on the finished notification dismiss it.
                        finalBuilder.setAutoCancel(true);
                        finalBuilder.setContentTitle(NotificationUtils.getString(context, R.string.netease_notificationkit_sdk__download_finish));
                        finalNotificationManager.notify(listenName.hashCode(), finalBuilder.build());
                        NotificationLogger.d("TimerTask方法刷新Notification hashCode: " + listenName.hashCode());
                        // Cancelling from inside the running task stops all further polls of this
                        // timer.
                        timer.cancel();
                    } else if (code == -1) {
                        NotificationLogger.d("code: " + code);
                    }
                }
            }
        };
        return task;
    }
}
