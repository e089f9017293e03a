// Stand-in for the SDK host's module base class (the host is not in this repository and is not
// served): props, features, login state, and the JSON routes between the game and the modules.
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class SdkBase {
    private static final String TAG = "UniSDK Base";

    protected Context myCtx;
    private final Map<String, String> mProps = new HashMap<>();
    private final Map<String, Boolean> mFeatures = new HashMap<>();

    public SdkBase(Context context) {
        myCtx = context;
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void openManager();

    public abstract String getLoginSession();

    public abstract String getLoginUid();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract String getChannel();

    public abstract String getSDKVersion();

    public abstract void upLoadUserInfo();

    protected abstract String getUniSDKVersion();

    public void extendFunc(String json) {
    }

    public void extendFunc(String json, Object... objects) {
    }

    public void share(ShareInfo shareInfo) {
    }

    /** The channel that handles this share itself, or "" when this module does not take it. */
    protected String specialShareChannel(ShareInfo shareInfo) {
        return "";
    }

    public void sdkOnResume() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Takes this module's channel config; by default nothing is copied. */
    protected void doSepcialConfigVal(JSONObject config) {
    }

    /** Copies one key of the channel config into the props. */
    protected void doConfigVal(JSONObject config, String key) {
        if (config != null && config.has(key)) {
            setPropStr(key, config.optString(key));
        }
    }

    public void setPropStr(String key, String value) {
        mProps.put(key, value);
    }

    /** A module's own prop, else the host's one of that name. */
    public String getPropStr(String key, String defaultValue) {
        String value = mProps.get(key);
        SdkHost host = SdkMgr.getInst();
        if (value == null && host != null && host != this) {
            value = ((SdkBase) host).mProps.get(key);
        }
        return value == null ? defaultValue : value;
    }

    public String getPropStr(String key) {
        return getPropStr(key, null);
    }

    public void setPropInt(String key, int value) {
        setPropStr(key, String.valueOf(value));
    }

    public int getPropInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getPropStr(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setFeature(String feature, boolean on) {
        mFeatures.put(feature, on);
    }

    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    public void loginDone(int code) {
        UniSdkUtils.i(TAG, getChannel() + " loginDone: " + code);
    }

    /** Hands a reply to the game's listener. */
    public void extendFuncCall(String json) {
        SdkHost host = SdkMgr.getInst();
        if (host != null && host.mExtendFuncListener != null) {
            host.mExtendFuncListener.onExtendFuncCall(json);
        }
    }

    /** Hands a call to every module; each module checks whether the call is for it. */
    public void ntExtendFunc(String json) {
        for (SdkBase module : SdkMgr.getInst().modules()) {
            module.extendFunc(json);
        }
    }

    public void ntExtendFunc(String json, Object... objects) {
        for (SdkBase module : SdkMgr.getInst().modules()) {
            module.extendFunc(json, objects);
        }
    }
}
