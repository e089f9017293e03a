package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runtime permissions through the permission kit: the request goes out through the host, and the
 * kit answers the requesting channel with a requestPermission call carrying the request code.
 */
public class CcMtPermissionUtil {
    private static final String TAG = "CcMtPermissionUtil";

    /**
     * The answer comes later through the kit, not from this call; if building the request fails it
     * is only logged, and no answer will come.
     */
    public static void requestPermission(String channel, Context ctx, int requestCode, String[] permissions) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("methodId", "requestPermission");
            jo.put("channel", "netease_permission_kit");
            jo.put("requestChannel", channel);
            jo.put("requestCode", requestCode);
            jo.put("isCallGame", true);
            // The permissions are joined with commas: {"a","b"} gives "a,b".
            jo.put("permissionName", TextUtils.join(",", permissions));
            UniSdkUtils.d(TAG, "requestPermission: " + jo);
            SdkMgr.getInst().ntExtendFunc(jo.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "requestPermission: " + e);
        }
    }

    /** True only when every item of the answer's result ("0,0,…") is "0", granted. */
    public static boolean handleRequestResult(JSONObject answer) {
        // A missing result reads as "" and counts as not granted.
        String result = answer.optString("result");
        if (TextUtils.isEmpty(result)) {
            return false;
        }
        // split drops trailing empty items, so "0,0," passes, while ",0" fails on its empty first
        // item; " 0" passes after the trim.
        for (String item : result.split(",")) {
            if (!"0".equals(item.trim())) {
                return false;
            }
        }
        return true;
    }
}
