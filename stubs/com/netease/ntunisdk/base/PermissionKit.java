// Stand-in for the SDK host's permission-kit module (channel netease_permission_kit): asks Android
// for the permissions a module names and answers that module through ntExtendFunc with one result
// item per permission, "0" granted and "1" refused.
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionKit extends HostPart {
    private static final String TAG = "PermissionKit";
    private static final String CHANNEL = "netease_permission_kit";
    private static final int FIRST_REQUEST_CODE = 0x5e00;

    private final Map<Integer, JSONObject> mPending = new HashMap<>();
    private int mNextRequestCode = FIRST_REQUEST_CODE;

    public PermissionKit(Context context) {
        super(context);
    }

    @Override
    public void extendFunc(String json) {
        try {
            JSONObject request = new JSONObject(json);
            if (!"requestPermission".equals(request.optString("methodId"))
                    || !CHANNEL.equals(request.optString("channel"))) {
                return;
            }
            JSONObject answer = new JSONObject();
            answer.put("methodId", "requestPermission");
            answer.put("channel", request.optString("requestChannel"));
            if (request.has("requestCode")) {
                answer.put("requestCode", request.get("requestCode"));
            }
            int requestCode = mNextRequestCode++;
            mPending.put(requestCode, answer);
            ((Activity) myCtx).requestPermissions(request.optString("permissionName").split(","), requestCode);
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "bad request: " + json);
        }
    }

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        JSONObject answer = mPending.remove(requestCode);
        if (answer == null) {
            return;
        }
        StringBuilder result = new StringBuilder();
        for (int grant : grantResults) {
            result.append(result.length() > 0 ? "," : "").append(grant == PackageManager.PERMISSION_GRANTED ? "0" : "1");
        }
        try {
            answer.put("result", result.toString());
        } catch (JSONException e) {
            return;
        }
        ntExtendFunc(answer.toString());
    }

    @Override
    public void init(OnFinishInitListener listener) {
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }
}
