/*
 * Tests an extend module through SdkHost: hotspot state taken from a broadcast and reported by
 * getHotspotInfo, startup records sent on resume after a start or a restart, and its login and
 * share-channel answers. Replies are JSON strings collected by the listener and never cleared, so
 * lastReply parses the newest one.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.netease.ntunisdk.base.SdkHost;
import com.netease.ntunisdk.base.ShareInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkExtendTest {
    private Activity activity;
    private SdkHost host;
    private SdkExtend extend;
    /**
     * Accumulates every reply across a test; checks read only the last entry or compare sizes.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new SdkHost(activity);
        extend = new SdkExtend(activity);
        host.addModule(extend);
        host.setExtendFuncListener(replies::add);
        host.init(code -> { });
    }

    private JSONObject lastReply() throws Exception {
        return new JSONObject(replies.get(replies.size() - 1));
    }

    private boolean hotspotAfterBroadcast(int state) throws Exception {
        // The tests expect state 13 to read back as on and 11 as off.
        activity.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
        // Idling the main looper delivers the broadcast to the module's receiver before the state
        // is queried.
        shadowOf(Looper.getMainLooper()).idle();
        host.ntExtendFunc("{\"methodId\":\"getHotspotInfo\"}");
        assertEquals("getHotspotInfo", lastReply().getString("methodId"));
        return lastReply().getJSONObject("result").getBoolean("isHotspotOn");
    }

    @Test
    public void hotspotBroadcastIsReportedOnThenOff() throws Exception {
        assertTrue(hotspotAfterBroadcast(13));
        assertFalse(hotspotAfterBroadcast(11));
    }

    @Test
    public void resumeSendsStartThenRestartRecord() throws Exception {
        // The first resume after init reports type "start".
        host.sdkOnResume();
        JSONObject first = lastReply().getJSONObject("result");
        assertEquals("onStartupRecord", lastReply().getString("methodId"));
        assertEquals("start", first.getString("type"));

        // A restart followed by a resume reports type "restart" with restartCount one higher, e.g.
        // 0 then 1, and startCount unchanged.
        host.sdkOnRestart();
        host.sdkOnResume();
        JSONObject second = lastReply().getJSONObject("result");
        assertEquals("restart", second.getString("type"));
        assertEquals(first.getInt("restartCount") + 1, second.getInt("restartCount"));
        assertEquals(first.getInt("startCount"), second.getInt("startCount"));

        // getStartupRecord must return the same record the last resume reply carried.
        host.ntExtendFunc("{\"methodId\":\"getStartupRecord\"}");
        assertEquals(second.toString(), lastReply().getJSONObject("result").toString());
    }

    @Test
    public void unknownMethodLoginAndShareChannel() throws Exception {
        // Unknown method ids, with or without an extra argument object, must add no reply.
        int before = replies.size();
        host.ntExtendFunc("{\"methodId\":\"noSuchThing\"}", new Object());
        host.ntExtendFunc("{\"methodId\":\"noSuchThing\"}");
        assertEquals(before, replies.size());

        // The uid is empty before login and a fixed value after it.
        assertEquals("", extend.getLoginUid());
        extend.login();
        assertTrue(extend.hasLogin());
        assertEquals("SdkExtendUid", extend.getLoginUid());

        // Share type 308 maps to the "extend" channel; another type such as 100 maps to "".
        assertEquals("extend", extend.specialShareChannel(new ShareInfo(308)));
        assertEquals("", extend.specialShareChannel(new ShareInfo(100)));
    }
}
