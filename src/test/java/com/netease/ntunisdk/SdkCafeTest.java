/*
 * Exercises the cafe module through SdkHost. Each JSON request goes in through ntExtendFunc, and
 * the JSON replies sent to the listener are parsed for assertions. Tests cover the start and stop
 * notifications around Glink's home screen, and the validation errors returned before Glink is
 * used. They also check that the host's UIN property is passed to Glink.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.naver.glink.android.sdk.Glink;
import com.netease.ntunisdk.base.SdkHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkCafeTest {
    /**
     * A valid init request. Other tests break it by text replacement: "7" to "0" gives cafeId 0,
     * and "secret" to "" empties only the secret's value, because the key "clientSecret" has a
     * capital S.
     */
    private static final String GOOD_INIT =
            "{\"tag\":\"cafe\",\"methodId\":\"init\",\"cafeId\":7,\"clientId\":\"id\",\"clientSecret\":\"secret\"}";

    private SdkHost host;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new SdkHost(activity);
        host.addModule(new SdkCafe(activity));
        host.setExtendFuncListener(replies::add);
    }

    private List<JSONObject> call(String json) throws Exception {
        // Only replies sent before ntExtendFunc returns are collected; any later reply is not
        // seen.
        replies.clear();
        host.ntExtendFunc(json);
        List<JSONObject> answers = new ArrayList<>();
        for (String reply : replies) {
            answers.add(new JSONObject(reply));
        }
        return answers;
    }

    private JSONObject only(String json) throws Exception {
        List<JSONObject> answers = call(json);
        // Fails unless the request got exactly one reply.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void homeStartsAndStopsThroughGlink() throws Exception {
        host.init(code -> { });
        assertTrue(only(GOOD_INIT).getBoolean("result"));

        List<JSONObject> started = call("{\"tag\":\"cafe\",\"methodId\":\"startHome\"}");
        // The module announces onSdkStarted before replying to startHome itself.
        assertEquals("onSdkStarted", started.get(0).getString("methodId"));
        assertEquals("cafe", started.get(0).getString("tag"));
        assertEquals("startHome", started.get(1).getString("methodId"));
        assertTrue(only("{\"tag\":\"cafe\",\"methodId\":\"isShowGlink\"}").getBoolean("result"));

        List<JSONObject> stopped = call("{\"tag\":\"cafe\",\"methodId\":\"stopHome\"}");
        assertEquals("onSdkStopped", stopped.get(0).getString("methodId"));
        assertFalse(only("{\"tag\":\"cafe\",\"methodId\":\"isShowGlink\"}").getBoolean("result"));

        call("{\"tag\":\"cafe\",\"methodId\":\"startHome\"}");
        List<JSONObject> stop = call("{\"tag\":\"cafe\",\"methodId\":\"stop\"}");
        assertEquals("onSdkStopped", stop.get(0).getString("methodId"));
        // A stop while home is shown also sends onSdkStopped before its own reply.
        assertEquals("stop", stop.get(1).getString("methodId"));
        assertFalse(only("{\"tag\":\"cafe\",\"methodId\":\"isShowGlink\"}").getBoolean("result"));
    }

    @Test
    public void callsAreValidatedBeforeGlinkIsUsed() throws Exception {
        // Before host.init, the init request gets no reply at all.
        assertTrue(call(GOOD_INIT).isEmpty());
        host.init(code -> { });

        // After the host is initialized but before the cafe init, use of Glink is refused with
        // "not init".
        JSONObject notInit = only("{\"tag\":\"cafe\",\"methodId\":\"startHome\"}");
        assertFalse(notInit.getBoolean("result"));
        assertEquals("not init", notInit.getString("error"));

        assertEquals("invalid cafeId", only(GOOD_INIT.replace("7", "0")).getString("error"));
        assertEquals("clientId / clientSecret must not be null or empty",
                only(GOOD_INIT.replace("secret", "")).getString("error"));
        // Gives communityNo 1 but no loungeNo, and is rejected.
        JSONObject global = only("{\"tag\":\"cafe\",\"methodId\":\"initGlobal\",\"communityNo\":1,"
                + "\"consumerKey\":\"k\",\"consumerSecretKey\":\"s\"}");
        assertFalse(global.getBoolean("result"));
        assertEquals("invalid communityNo / loungeNo", global.getString("error"));

        // A request with another tag gets no reply.
        assertTrue(call("{\"tag\":\"other\",\"methodId\":\"startHome\"}").isEmpty());
    }

    @Test
    public void syncGameUserIdSendsTheUin() throws Exception {
        host.init(code -> { });
        only(GOOD_INIT);
        // The UIN is read from the host property when syncGameUserId is handled.
        host.setPropStr("UIN", "player-42");
        only("{\"tag\":\"cafe\",\"methodId\":\"syncGameUserId\"}");
        assertEquals("player-42", Glink.getGameUserId());
    }
}
