// Stand-in for the outside community SDK Glink (a community UI backed by its own service; not in
// this repository and not served). It keeps its state for real: which screen shows, the synced
// game user id and the capture flags. Starting the home screen fires the started listener and
// stopping it the stopped listener; the other events belong to the service and are never fired here.
package com.naver.glink.android.sdk;

import android.content.Context;

public class Glink {
    public interface OnSdkStartedListener {
        void onSdkStarted();
    }

    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    public interface OnClickAppSchemeBannerListener {
        void onClickAppSchemeBanner(String appScheme);
    }

    public interface OnJoinedListener {
        void onJoined();
    }

    public interface OnPostedArticleListener {
        void onPostedArticle(int menuId, int imageCount, int videoCount);
    }

    public interface OnPostedCommentListener {
        void onPostedComment(int articleId);
    }

    public interface OnVotedListener {
        void onVoted(int articleId);
    }

    public interface OnWidgetScreenshotClickListener {
        void onScreenshotClick();
    }

    public interface OnRecordFinishListener {
        void onRecordFinished(String uri);
    }

    private static boolean sHomeShown;
    private static boolean sWidgetShown;
    private static boolean sShowWidgetWhenUnload;
    private static boolean sUseScreenshot;
    private static boolean sUseVideoRecord;
    private static String sGameUserId;
    private static OnSdkStartedListener sStartedListener;
    private static OnSdkStoppedListener sStoppedListener;

    public static void init(Context context, String clientId, String clientSecret, int cafeId) {
    }

    public static void initGlobal(Context context, String consumerKey, String consumerSecretKey, int communityNo, int loungeNo) {
    }

    public static void syncGameUserId(Context context, String gameUserId) {
        sGameUserId = gameUserId;
    }

    /** The id that the last syncGameUserId gave. */
    public static String getGameUserId() {
        return sGameUserId;
    }

    public static void setUseScreenshot(Context context, boolean use) {
        sUseScreenshot = use;
    }

    public static void setUseVideoRecord(Context context, boolean use) {
        sUseVideoRecord = use;
    }

    public static void startHome(Context context) {
        sHomeShown = true;
        if (sStartedListener != null) {
            sStartedListener.onSdkStarted();
        }
    }

    public static void startWidget(Context context) {
        sWidgetShown = true;
    }

    /** Closes the home screen; the widget takes its place when showWidgetWhenUnloadSdk asked so. */
    public static void stop(Context context) {
        boolean wasShown = sHomeShown;
        sHomeShown = false;
        sWidgetShown |= sShowWidgetWhenUnload;
        if (wasShown && sStoppedListener != null) {
            sStoppedListener.onSdkStopped();
        }
    }

    public static void stopWidget(Context context) {
        sWidgetShown = false;
    }

    public static boolean isShowGlink(Context context) {
        return sHomeShown || sWidgetShown;
    }

    public static void showWidgetWhenUnloadSdk(Context context, boolean show) {
        sShowWidgetWhenUnload = show;
    }

    public static void setOnSdkStartedListener(OnSdkStartedListener listener) {
        sStartedListener = listener;
    }

    public static void setOnSdkStoppedListener(OnSdkStoppedListener listener) {
        sStoppedListener = listener;
    }

    public static void setOnClickAppSchemeBannerListener(OnClickAppSchemeBannerListener listener) {
    }

    /**
     * The listener is dropped in this stub, unlike Glink, which calls it when the user joins the
     * community; the same holds for the listener setters after it.
     */
    public static void setOnJoinedListener(OnJoinedListener listener) {
    }

    public static void setOnPostedArticleListener(OnPostedArticleListener listener) {
    }

    public static void setOnPostedCommentListener(OnPostedCommentListener listener) {
    }

    public static void setOnVotedListener(OnVotedListener listener) {
    }

    public static void setOnWidgetScreenshotClickListener(OnWidgetScreenshotClickListener listener) {
    }

    public static void setOnRecordFinishListener(OnRecordFinishListener listener) {
    }
}
