/*
 * Bridges the game's JSON extension calls to the Glink SDK, and sends Glink events back as JSON.
 * init only fills the allowed method set and finishes at once. Glink itself starts when an
 * extendFunc request with methodId init or initGlobal passes its checks. That path then calls
 * initCafe to sync the user ID, set the capture flags and register the event listeners. Every
 * other method needs that successful start, tracked by isInit, and each accepted request is echoed
 * back through extendFuncCall with result or error keys added, while each Glink event goes out
 * through extendFuncCallDone tagged cafe.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.naver.glink.android.sdk.Glink;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能概述：SdkCafe
 */
public class SdkCafe extends SdkBase {
    private static final String TAG = "SdkCafe";
    private static final String CHANNEL = "cafe";
    private static final String SDK_VERSION = "4.4.1";
    private static final String METHOD_TAG = "cafe";

    private static final String METHOD_INIT = "init";
    private static final String METHOD_INIT_GLOBAL = "initGlobal";
    private static final String METHOD_START_HOME = "startHome";
    private static final String METHOD_START_WIDGET = "startWidget";
    private static final String METHOD_STOP_HOME = "stopHome";
    private static final String METHOD_STOP_WIDGET = "stopWidget";
    private static final String METHOD_STOP = "stop";
    private static final String METHOD_SYNC_GAME_USER_ID = "syncGameUserId";
    private static final String METHOD_IS_SHOW_GLINK = "isShowGlink";
    private static final String METHOD_SHOW_WIDGET_WHEN_UNLOAD = "showWidgetWhenUnloadSdk";

    /**
     * Whitelist of methodIds that extendFunc accepts, filled by init with the ten METHOD_
     * constants.
     */
    private HashSet<String> mMethodSet = new HashSet<>();
    /**
     * Set true only after Glink.init or Glink.initGlobal runs through extendFunc without throwing;
     * nothing in this class sets it back to false, so stop or stopHome leave later calls allowed.
     */
    private boolean isInit = false;

    /**
     * Reports the same value as getSDKVersion, namely SDK_VERSION.
     */
    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    /**
     * Both inner-mode features are set here rather than in init, so they are in place even if init
     * never runs.
     */
    public SdkCafe(Context context) {
        super(context);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");

        // Adding to a HashSet ignores duplicates, so calling init again leaves the set unchanged.
        mMethodSet.add(METHOD_INIT);
        mMethodSet.add(METHOD_INIT_GLOBAL);
        mMethodSet.add(METHOD_START_HOME);
        mMethodSet.add(METHOD_START_WIDGET);
        mMethodSet.add(METHOD_STOP_HOME);
        mMethodSet.add(METHOD_STOP_WIDGET);
        mMethodSet.add(METHOD_STOP);
        mMethodSet.add(METHOD_SYNC_GAME_USER_ID);
        mMethodSet.add(METHOD_IS_SHOW_GLINK);
        mMethodSet.add(METHOD_SHOW_WIDGET_WHEN_UNLOAD);

        // Nothing above can fail, so the listener is notified at once; a null listener is allowed
        // and simply skipped.
        if (listener != null) {
            listener.finishInit(0);
        }
    }

    /**
     * Finishes startup after Glink.init or Glink.initGlobal: syncs the current UIN, applies the
     * capture flags taken from the request, then registers one listener per Glink event, each of
     * which logs and forwards its event through extendFuncCallDone. A second successful init runs
     * this again and sets the listeners again.
     */
    private void initCafe(boolean useScreenshot, boolean useVideoRecord) {
        String uin = SdkMgr.getInst().getPropStr("UIN");
        // An empty or missing UIN skips the sync, so a user who logs in later needs a separate
        // syncGameUserId request.
        if (!TextUtils.isEmpty(uin)) {
            Glink.syncGameUserId(myCtx, uin);
        }
        Glink.setUseScreenshot(myCtx, useScreenshot);
        Glink.setUseVideoRecord(myCtx, useVideoRecord);

        // Every listener below sends a JSON message with tag cafe and a methodId naming the event,
        // plus the event's own values as extra keys.
        Glink.setOnSdkStartedListener(new Glink.OnSdkStartedListener() {
            @Override
            public void onSdkStarted() {
                UniSdkUtils.i(TAG, "onSdkStarted");
                extendFuncCallDone("methodId", "onSdkStarted");
            }
        });
        Glink.setOnSdkStoppedListener(new Glink.OnSdkStoppedListener() {
            @Override
            public void onSdkStopped() {
                UniSdkUtils.i(TAG, "onSdkStopped");
                extendFuncCallDone("methodId", "onSdkStopped");
            }
        });
        Glink.setOnClickAppSchemeBannerListener(new Glink.OnClickAppSchemeBannerListener() {
            @Override
            public void onClickAppSchemeBanner(String appScheme) {
                UniSdkUtils.i(TAG, "onClickAppSchemeBanner:" + appScheme);
                extendFuncCallDone("methodId", "onClickAppSchemeBanner", "appScheme", appScheme);
            }
        });
        Glink.setOnJoinedListener(new Glink.OnJoinedListener() {
            @Override
            public void onJoined() {
                UniSdkUtils.i(TAG, "onJoined");
                extendFuncCallDone("methodId", "onJoined");
            }
        });
        Glink.setOnPostedArticleListener(new Glink.OnPostedArticleListener() {
            @Override
            public void onPostedArticle(int menuId, int imageCount, int videoCount) {
                UniSdkUtils.i(TAG, "onPostedArticle:" + menuId + "/" + imageCount + "/" + videoCount);
                // Values go in as key/value pairs, e.g. menuId 3, imageCount 2, videoCount 0 gives
                // a message with tag cafe, methodId onPostedArticle, menuId 3, imageCount 2 and
                // videoCount 0.
                extendFuncCallDone("methodId", "onPostedArticle", "menuId", menuId, "imageCount", imageCount, "videoCount", videoCount);
            }
        });
        Glink.setOnPostedCommentListener(new Glink.OnPostedCommentListener() {
            @Override
            public void onPostedComment(int articleId) {
                UniSdkUtils.i(TAG, "onPostedComment:" + articleId);
                extendFuncCallDone("methodId", "onPostedComment", "articleId", articleId);
            }
        });
        Glink.setOnVotedListener(new Glink.OnVotedListener() {
            @Override
            public void onVoted(int articleId) {
                UniSdkUtils.i(TAG, "onVoted:" + articleId);
                extendFuncCallDone("methodId", "onVoted", "articleId", articleId);
            }
        });
        Glink.setOnWidgetScreenshotClickListener(new Glink.OnWidgetScreenshotClickListener() {
            @Override
            public void onScreenshotClick() {
                UniSdkUtils.i(TAG, "onScreenshotClick");
                UniSdkUtils.d(TAG, "用户点击了截屏，游戏需要对这个作出响应");
                extendFuncCallDone("methodId", "onScreenshotClick");
            }
        });
        Glink.setOnRecordFinishListener(new Glink.OnRecordFinishListener() {
            @Override
            public void onRecordFinished(String uri) {
                UniSdkUtils.i(TAG, "onRecordFinished:" + uri);
                // putOpt skips null values, so a null uri produces a message with no uri key.
                extendFuncCallDone("methodId", "onRecordFinished", "uri", uri);
            }
        });
    }

    /**
     * Turns alternating key/value arguments into a JSON object and hands its text to
     * extendFuncCall. It needs an even count of at least two; an odd count such as three arguments
     * sends and logs nothing. Keys go through String.valueOf, and a pair whose value is null is
     * left out by putOpt.
     */
    private void extendFuncCallDone(Object... objs) {
        if (objs != null && 1 < objs.length && (objs.length & 1) == 0) {
            try {
                JSONObject json = new JSONObject();
                // tag is put first, so a later pair using the key tag would overwrite it.
                json.putOpt("tag", METHOD_TAG);
                for (int i = 0; i < objs.length; i = i + 2) {
                    json.putOpt(String.valueOf(objs[i]), objs[i + 1]);
                }
                extendFuncCall(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc: " + json);
        try {
            JSONObject data = new JSONObject(json);
            String tag = data.optString("tag");
            String methodId = data.optString("methodId");

            // The tag match ignores case, but the set lookup below is case sensitive, so methodId
            // must match exactly even though the branches below compare ignoring case.
            if (!METHOD_TAG.equalsIgnoreCase(tag)) {
                UniSdkUtils.i(TAG, "not for this");
                return;
            }
            // Only names added in init pass here. Because init fills the set, every call made
            // before init is rejected as no such method.
            if (!mMethodSet.contains(methodId)) {
                UniSdkUtils.w(TAG, "no such method: " + methodId);
                return;
            }

            // Read for every method but used only by init and initGlobal; when absent,
            // useScreenshot defaults to false and useVideoRecord to true.
            boolean useScreenshot = data.optBoolean("useScreenshot");
            boolean useVideoRecord = data.optBoolean("useVideoRecord", true);

            if (METHOD_INIT.equalsIgnoreCase(methodId)) {

                // optInt gives 0 for a missing or non-numeric cafeId, which the check below
                // rejects. Example: tag cafe, methodId init, cafeId 0 comes back with error
                // invalid cafeId and result false, and Glink is not touched.
                int cafeId = data.optInt("cafeId");
                String clientId = data.optString("clientId");
                String clientSecret = data.optString("clientSecret");

                if (0 >= cafeId) {
                    UniSdkUtils.e(TAG, "invalid cafeId");
                    data.putOpt("error", "invalid cafeId");
                    data.putOpt("result", false);
                } else if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)) {
                    UniSdkUtils.e(TAG, "clientId / clientSecret must not be null or empty");
                    data.putOpt("error", "clientId / clientSecret must not be null or empty");
                    data.putOpt("result", false);
                } else {
                    // Order is Glink.init, then initCafe, then isInit, so isInit turns true only
                    // once both ran without throwing; an exception leaves it false and sends no
                    // reply.
                    Glink.init(myCtx, clientId, clientSecret, cafeId);
                    initCafe(useScreenshot, useVideoRecord);
                    isInit = true;
                    data.putOpt("result", true);
                }

            } else if (METHOD_INIT_GLOBAL.equalsIgnoreCase(methodId)) {

                int communityNo = data.optInt("communityNo");
                int loungeNo = data.optInt("loungeNo");
                String consumerKey = data.optString("consumerKey");
                String consumerSecretKey = data.optString("consumerSecretKey");

                // Both numbers must be positive; a missing key reads as 0 and fails here.
                if (0 >= communityNo || 0 >= loungeNo) {
                    UniSdkUtils.e(TAG, "invalid communityNo / loungeNo");
                    data.putOpt("error", "invalid communityNo / loungeNo");
                    data.putOpt("result", false);
                } else if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecretKey)) {
                    UniSdkUtils.e(TAG, "consumerKey / consumerSecretKey must not be null or empty");
                    data.putOpt("error", "consumerKey / consumerSecretKey must not be null or empty");
                    data.putOpt("result", false);
                } else {
                    Glink.initGlobal(myCtx, consumerKey, consumerSecretKey, communityNo, loungeNo);
                    initCafe(useScreenshot, useVideoRecord);
                    isInit = true;
                    data.putOpt("result", true);
                }

            } else if (!isInit) {
                UniSdkUtils.e(TAG, "not init");
                data.putOpt("error", "not init");
                data.putOpt("result", false);
            } else {

                if (METHOD_START_HOME.equalsIgnoreCase(methodId)) {
                    Glink.startHome(myCtx);
                } else if (METHOD_START_WIDGET.equalsIgnoreCase(methodId)) {
                    Glink.startWidget(myCtx);
                } else if (METHOD_STOP_HOME.equalsIgnoreCase(methodId) || METHOD_STOP.equalsIgnoreCase(methodId)) {
                    Glink.stop(myCtx);
                } else if (METHOD_STOP_WIDGET.equalsIgnoreCase(methodId)) {
                    Glink.stopWidget(myCtx);
                } else if (METHOD_SYNC_GAME_USER_ID.equalsIgnoreCase(methodId)) {
                    String uin = SdkMgr.getInst().getPropStr("UIN");
                    if (!TextUtils.isEmpty(uin)) {
                        Glink.syncGameUserId(myCtx, uin);
                    }
                } else if (METHOD_IS_SHOW_GLINK.equalsIgnoreCase(methodId)) {
                    // The only branch in this group that sets result; the others echo the request
                    // without a result key.
                    data.putOpt("result", Glink.isShowGlink(myCtx));
                } else if (METHOD_SHOW_WIDGET_WHEN_UNLOAD.equalsIgnoreCase(methodId)) {
                    // Always passes true; no flag from the request is read.
                    Glink.showWidgetWhenUnloadSdk(myCtx, true);
                }

            }

            // Reached by every path that passed the tag and method checks, including the error
            // ones, so the caller gets one reply per accepted request.
            extendFuncCall(data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    /**
     * Login, logout, order checks, the manager and the user info upload do nothing, and both login
     * getters return null.
     */
    @Override
    public void login() {

    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public void upLoadUserInfo() {

    }
}
