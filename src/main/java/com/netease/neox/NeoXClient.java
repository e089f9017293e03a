package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.ntunisdk.SdkCafe;
import com.netease.ntunisdk.SdkCcMoment;
import com.netease.ntunisdk.SdkCpuCore;
import com.netease.ntunisdk.SdkDownload;
import com.netease.ntunisdk.SdkExtend;
import com.netease.ntunisdk.SdkNgVoiceExtend;
import com.netease.ntunisdk.base.SdkHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The launcher activity and the start of the program: the crash hunter, then the SDK host with its
 * modules. The engine (native code that renders and writes log.txt) is not part of this layer.
 */
public class NeoXClient extends Activity {
    /** The modules' channel config: {"<channel>": {...}}. */
    static final String SDK_CONFIG_ASSET = "ntunisdk_config.json";

    private SdkHost m_sdkHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash hunter goes in first, so a crash while the SDK host and its modules are set up
        // is still reported.
        PluginCrashHunter.start(this, new PrePostCallback());

        m_sdkHost = new SdkHost(this);
        m_sdkHost.addModule(new SdkCafe(this));
        m_sdkHost.addModule(new SdkCcMoment(this));
        m_sdkHost.addModule(new SdkCpuCore(this));
        m_sdkHost.addModule(new SdkDownload(this));
        m_sdkHost.addModule(new SdkExtend(this));
        m_sdkHost.addModule(new SdkNgVoiceExtend(this));
        // The config is set after every module is added and before init, so the modules see it
        // when they start.
        m_sdkHost.setConfig(loadSdkConfig());
        // The init result is only logged; nothing here waits for it.
        m_sdkHost.init(code -> NXLog.i(0, "sdk init: " + code));
    }

    private JSONObject loadSdkConfig() {
        try (InputStream in = getAssets().open(SDK_CONFIG_ASSET)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            NXLog.logException(e);
            return new JSONObject();
        }
    }

    @Override
    protected void onResume() {
        // Each lifecycle call reaches the SDK host after the activity's own handling has run.
        super.onResume();
        m_sdkHost.sdkOnResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        m_sdkHost.sdkOnRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_sdkHost.sdkOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        m_sdkHost.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Where the engine keeps its data and writes log.txt: the app's external files directory. */
    public String getExternalDataDirectory() {
        return getExternalFilesDir(null).getAbsolutePath();
    }
}
