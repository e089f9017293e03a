// Stand-in for the CC screen recorder's capture service (outside SDK, not served): only the hook
// that lets the game build the foreground notification.
package com.netease.cc.screen_record.codec.screencapture;

import android.app.Notification;
import android.content.Context;

public class ScreenCaptureService {
    public interface NotificationBuilder {
        Notification Build(Context context, Notification.Builder defaultBuilder);
    }
}
