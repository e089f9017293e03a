/*
 * Sets the inner-mode flags, then in init reports finish and calls DownFileReader.copy when a
 * context exists. extendFunc calls DownFileReader.show only for methodId testOrbitV3, matched
 * exactly. The remaining hooks do nothing, and both version getters give 3.10.7.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.dev.fileread.DownFileReader;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

public class SdkDownload extends SdkBase {
    public SdkDownload(Context context) {
        super(context);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void init(OnFinishInitListener onFinishInitListener) {
        // The listener is notified before the copy starts, so it does not wait on it; a null
        // listener is skipped.
        if (onFinishInitListener != null) {
            onFinishInitListener.finishInit(0);
        }
        if (myCtx != null) {
            DownFileReader.copy(myCtx);
        }

    }

    @Override
    public void extendFunc(String s) {
        try {
            JSONObject obj = new JSONObject(s);
            String methodId = obj.optString("methodId");
            // TextUtils.equals is case sensitive; other methodIds and unparsable JSON are dropped
            // without a reply.
            if (TextUtils.equals(methodId, "testOrbitV3")) {
                DownFileReader.show(myCtx, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void openManager() {

    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public String getChannel() {
        return "download";
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public String getSDKVersion() {
        return "3.10.7";
    }
}
