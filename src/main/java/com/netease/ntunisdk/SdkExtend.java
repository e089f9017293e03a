/*
 * Hands extension calls, activity results and resume events to ExtendFuncManager, passing this
 * instance and the context. init turns on sharing, registers the HotspotInfo receiver and reports
 * finish. login contacts nothing and marks the user logged in with fixed UIN and SESSION values.
 * Both extendFunc overloads parse the JSON, take methodId and forward the whole object, the second
 * also passing its callback arguments.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.extend.ExtendFuncManager;
import com.netease.ntunisdk.extend.HotspotInfo;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkExtend extends SdkBase {

    private static final String TAG = "SdkExtend";
    private static final String CHANNEL = "extend";
    private static final String SDK_VERSION = "1.0.7";

    public SdkExtend(Context context) {
        super(context);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public void init(OnFinishInitListener onFinishInitListener) {
        // Share support is switched on here rather than in the constructor, so it is off until
        // init runs.
        setFeature("FEATURE_HAS_SHARE", true);
        UniSdkUtils.d(TAG, "init...");
        HotspotInfo.getInstance().registerReceiver(myCtx);
        onFinishInitListener.finishInit(0);
    }


    @Override
    public void login() {
        // UIN, SESSION and LOGIN_STAT are all set before loginDone is called, so the values are in
        // place when the login result goes out.
        setPropStr("UIN", "SdkExtendUid");
        setPropStr("SESSION", "SdkExtendSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public void openManager() {

    }

    @Override
    public void logout() {

    }

    @Override
    public String getLoginUid() {
        // Empty string when not logged in, unlike getLoginSession, which returns not_login.
        if (hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    @Override
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void share(ShareInfo shareInfo) {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void sdkOnResume() {
        // ExtendStartupRecord is updated before the manager's onResume runs.
        ExtendStartupRecord.rewrite();
        ExtendFuncManager.getInstance().onResume(this, myCtx);
    }

    @Override
    public void sdkOnRestart() {
        ExtendStartupRecord.onRestart();
    }


    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc: " + json);
        try {
            // Invalid JSON is printed and dropped; an absent methodId reaches the manager as an
            // empty string.
            JSONObject obj = new JSONObject(json);
            String methodId = obj.optString("methodId");
            ExtendFuncManager.getInstance().extendFunc(methodId, obj, this, myCtx);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void extendFunc(String json, Object... callback) {
        UniSdkUtils.i(TAG, "extendFunc: " + json + ", " + Arrays.toString(callback));
        try {
            JSONObject obj = new JSONObject(json);
            String methodId = obj.optString("methodId");
            // Same as the single-argument form, but the callback arguments go to the manager as
            // given.
            ExtendFuncManager.getInstance().extendFunc(methodId, obj, this, myCtx, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {
        // share channel 308 is handled by this channel
        if (shareInfo.getShareChannel() == 308) {
            return getChannel();
        }
        return "";
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded with this instance and myCtx, whatever its
        // requestCode.
        ExtendFuncManager.getInstance().onActivityResult(requestCode, resultCode, data, this, myCtx);
    }

}
