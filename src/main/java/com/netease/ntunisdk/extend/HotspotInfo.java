/*
 * Tracks whether the Wi-Fi hotspot is on in one shared instance. registerReceiver hooks a receiver
 * for the hotspot state broadcast, each broadcast overwrites the flag, and isHotspotOn reads it,
 * as ExtendFuncManager's getHotspotInfo does.
 */
package com.netease.ntunisdk.extend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Keeps whether the device's Wi-Fi hotspot (access point) is on, from the system's hotspot state
 * broadcast.
 */
public class HotspotInfo {
    private static final String TAG = "HotspotInfo";
    /** WifiManager.WIFI_AP_STATE_CHANGED_ACTION and its extras, hidden in the public SDK. */
    static final String ACTION_WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    static final int WIFI_AP_STATE_ENABLED = 13;

    private static final HotspotInfo sInstance = new HotspotInfo();

    /**
     * Stays false until a broadcast arrives after registration; volatile because the receiver
     * writes it on the main thread while other threads may read it.
     */
    private volatile boolean mHotspotOn = false;

    public static HotspotInfo getInstance() {
        return sInstance;
    }

    public void registerReceiver(Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                int state = intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1);
                // Any other state, including -1 when the extra is missing, reads as off.
                mHotspotOn = state == WIFI_AP_STATE_ENABLED;
                UniSdkUtils.d(TAG, "hotspot state: " + state);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ACTION_WIFI_AP_STATE_CHANGED));
    }

    public boolean isHotspotOn() {
        return mHotspotOn;
    }
}
