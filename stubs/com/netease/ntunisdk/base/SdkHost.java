// Stand-in for the SDK host itself (not in this repository, not served): the main SdkBase that
// holds the modules, hands them their channel config, inits them and forwards the activity's
// lifecycle, activity results and permission results to them. The permission kit is always one of
// its modules.
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SdkHost extends HostPart {
    final List<SdkBase> mModules = new ArrayList<>();
    OnExtendFuncListener mExtendFuncListener;

    public SdkHost(Activity activity) {
        super(activity);
        SdkMgr.setInst(this);
        mModules.add(new PermissionKit(activity));
    }

    List<SdkBase> modules() {
        return new ArrayList<>(mModules);
    }

    public void addModule(SdkBase module) {
        mModules.add(module);
    }

    public void setExtendFuncListener(OnExtendFuncListener listener) {
        mExtendFuncListener = listener;
    }

    /**
     * Hands each module its channel's part of the config: {"<channel>": {...}, ...}; a top-level
     * value that is not a channel's object is the host's own prop, which getPropStr falls back to.
     */
    public void setConfig(JSONObject config) {
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (config.optJSONObject(key) == null) {
                setPropStr(key, config.optString(key));
            }
        }
        for (SdkBase module : modules()) {
            JSONObject channelConfig = config.optJSONObject(module.getChannel());
            module.doSepcialConfigVal(channelConfig != null ? channelConfig : new JSONObject());
        }
    }

    @Override
    public void init(OnFinishInitListener listener) {
        for (SdkBase module : modules()) {
            module.init(listener);
        }
    }

    @Override
    public void share(ShareInfo shareInfo) {
        for (SdkBase module : modules()) {
            if (!module.specialShareChannel(shareInfo).isEmpty()) {
                module.share(shareInfo);
                return;
            }
        }
    }

    @Override
    public void sdkOnResume() {
        for (SdkBase module : modules()) {
            module.sdkOnResume();
        }
    }

    @Override
    public void sdkOnRestart() {
        for (SdkBase module : modules()) {
            module.sdkOnRestart();
        }
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        for (SdkBase module : modules()) {
            module.sdkOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (SdkBase module : modules()) {
            module.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public String getChannel() {
        return "host";
    }
}
