package com.netease.ntunisdk.extend;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.ExtendStartupRecord;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extend functions of SdkExtend. Each answer goes to the game through sdk.extendFuncCall as
 * {"methodId":<the call's>,"result":{...}}.
 */
public class ExtendFuncManager {
    private static final String TAG = "ExtendFuncManager";
    public static final String METHOD_GET_HOTSPOT_INFO = "getHotspotInfo";
    public static final String METHOD_GET_STARTUP_RECORD = "getStartupRecord";
    public static final String METHOD_ON_STARTUP_RECORD = "onStartupRecord";

    private static final ExtendFuncManager sInstance = new ExtendFuncManager();

    public static ExtendFuncManager getInstance() {
        return sInstance;
    }

    /** None of these functions takes a callback object; they all answer through extendFuncCall. */
    public void extendFunc(String methodId, JSONObject json, SdkBase sdk, Context ctx, Object... callback) {
        try {
            JSONObject result = new JSONObject();
            if (METHOD_GET_HOTSPOT_INFO.equals(methodId)) {
                // The last hotspot state HotspotInfo received: false until a broadcast arrives, or
                // if no receiver was registered.
                result.put("isHotspotOn", HotspotInfo.getInstance().isHotspotOn());
            } else if (METHOD_GET_STARTUP_RECORD.equals(methodId)) {
                // The startup record is sent as the whole result, not inside another object.
                result = ExtendStartupRecord.toJson();
            } else {
                // Other modules' calls reach this one too: only logged, not answered.
                UniSdkUtils.w(TAG, "no such method: " + methodId);
                return;
            }
            // The answer goes out within this call, through the same sdk that made it.
            answer(sdk, methodId, result);
        } catch (JSONException e) {
            // On a JSON failure the game gets no answer at all.
            UniSdkUtils.e(TAG, "extendFunc: " + e);
        }
    }

    /** Sends the game the startup record that the resume has just rewritten. */
    public void onResume(SdkBase sdk, Context ctx) {
        try {
            // Sent on every resume under onStartupRecord, without the game asking for it.
            answer(sdk, METHOD_ON_STARTUP_RECORD, ExtendStartupRecord.toJson());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "onResume: " + e);
        }
    }

    /** No extend function starts an activity, so there is no result to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context ctx) {
    }

    private void answer(SdkBase sdk, String methodId, JSONObject result) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("methodId", methodId);
        reply.put("result", result);
        sdk.extendFuncCall(reply.toString());
    }
}
