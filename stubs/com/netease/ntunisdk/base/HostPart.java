// Stand-in for the SDK host's own parts (the host itself and its permission kit): they log in to
// nothing and take no orders.
package com.netease.ntunisdk.base;

import android.content.Context;

abstract class HostPart extends SdkBase {
    HostPart(Context context) {
        super(context);
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public String getLoginSession() {
        return "";
    }

    @Override
    public String getLoginUid() {
        return "";
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public String getSDKVersion() {
        return "1.0";
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }
}
