/*
 * Robolectric tests of unisdkdctool that use ShadowUnisdkdctool in place of its native methods.
 * Before each test, setup clears the static context, builds an activity, inits the config with a
 * listener that collects upload ids, and empties the shadow's record list. Tests run in name
 * order, a to d, and not in file order. So c runs before d, and only test a sees the state before
 * the library loads. Test d waits on the SDKloadedSuccessed flag before making its calls.
 */
package com.netease.unisdk.dctool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The first test runs first, before the library counts as loaded (8 s after the class loads). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(instrumentedPackages = "com.netease.unisdk.dctool", shadows = ShadowUnisdkdctool.class)
public class UnisdkdctoolTest {
    /**
     * The number of single-value setters the shadow records per replayed request. A batch is
     * reset, these 30 fields, its properties, then start or ping, so 30+3 and 30+4 in test a.
     */
    private static final int FIELDS = 30;
    private Activity activity;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> uploadIds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Static fields keep their values between tests in the same class, so the stored context
        // is set back to null by reflection before init runs again with the new activity.
        Field ctx = unisdkdctool.class.getDeclaredField("unisdkdctoolCtx");
        ctx.setAccessible(true);
        ctx.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        unisdkdctool.ntInitConfigOfdctool(activity, uploadIds::add);
        // Cleared after init so only calls made by the test body are counted.
        ShadowUnisdkdctool.calls.clear();
    }

    @Test
    public void a_requestsQueuedBeforeLoadRunOldestFirstWithTheirOwnSnapshots() throws Exception {
        unisdkdctool.ntResetDocument();
        unisdkdctool.ntSetUserName("alice");
        unisdkdctool.ntSetServerPort(8080);
        unisdkdctool.ntSetProp("k1", "v1");
        unisdkdctool.ntSetChannelSDKSignIn(true);
        unisdkdctool.ntStart();
        unisdkdctool.ntSetUserName("bob");
        unisdkdctool.ntSetChannelSDKPayment(true);
        unisdkdctool.ntSetProp("k2", "v2");
        unisdkdctool.ntManualPing();
        // Before load, the log read gives an empty string and no native call has been made. Both
        // requests are held in a queue.
        assertEquals("", unisdkdctool.ntGetSDKLog());
        assertTrue(ShadowUnisdkdctool.calls.isEmpty());

        // Polls every 50 ms for up to 300 times, which is 15 s, for the "ping" that ends the
        // second replayed batch.
        for (int i = 0; i < 300 && !ShadowUnisdkdctool.calls.contains("ping"); i++) {
            Thread.sleep(50);
        }
        // A copy, so that the slicing below works on a fixed list.
        List<String> calls = new ArrayList<>(ShadowUnisdkdctool.calls);
        // With records [reset, 30 fields, prop k1, start, reset, ...], indexOf("start") is 32, so
        // split is 33 and the first batch holds 33 entries.
        int split = calls.indexOf("start") + 1;
        List<String> first = calls.subList(0, split);
        List<String> second = calls.subList(split, calls.size());

        assertEquals("reset", first.get(0));
        assertEquals(FIELDS + 3, first.size());
        assertTrue(first.contains("UserName=alice"));
        assertTrue(first.contains("ServerPort=8080"));
        assertTrue(first.contains("prop k1=v1"));
        // Flags never set in the first request are still replayed, as false.
        assertTrue(first.containsAll(List.of("ChannelSDKInitial=false", "ChannelSDKSignIn=true", "ChannelSDKPayment=false")));

        assertEquals("reset", second.get(0));
        assertEquals(FIELDS + 4, second.size());
        assertEquals("ping", second.get(second.size() - 1));
        // The second batch carries the values current when ping was queued. The first kept alice
        // even though bob was set before the library loaded.
        assertTrue(second.contains("UserName=bob"));
        // The property k1 from the first request is sent again with k2, so properties pile up from
        // one request to the next.
        assertTrue(second.contains("prop k1=v1"));
        assertTrue(second.contains("prop k2=v2"));
        assertTrue(second.contains("ChannelSDKPayment=true"));

        // Once loaded, the log read reaches the native method and so the shadow's fixed text.
        assertEquals("native log", unisdkdctool.ntGetSDKLog());
    }

    @Test
    public void b_uploadIdReachesListenerOncePerIdInARow() {
        unisdkdctool.OnToolCallback("id-1");
        unisdkdctool.OnToolCallback("id-1");
        unisdkdctool.OnToolCallback("id-2");
        // A repeated id in a row reaches the listener once, so id-1, id-1, id-2 gives [id-1,
        // id-2].
        assertEquals(List.of("id-1", "id-2"), uploadIds);
    }

    @Test
    public void d_requestsFromSeveralThreadsRunOnceEach() throws Exception {
        // Waits up to 15 s for the load flag, so that all 400 calls below are made after load.
        for (int i = 0; i < 300 && !(boolean) ReflectionHelpers.getStaticField(unisdkdctool.class, "SDKloadedSuccessed"); i++) {
            Thread.sleep(50);
        }
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 100; i++) {
                    unisdkdctool.ntStart();
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // 4 threads times 100 calls gives 400, and each call must be recorded exactly once, with
        // none lost or doubled.
        assertEquals(400, Collections.frequency(ShadowUnisdkdctool.calls, "start"));
    }

    private static NetworkInfo network(int type, int subtype, String typeName, String subtypeName) {
        // newInstance takes no type names, so they are set by reflection below.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }

    @Test
    public void c_deviceQueries() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0, "WIFI", ""));
        assertEquals("wifi", unisdkdctool.ntGetNetworktype());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE", "LTE"));
        // An LTE mobile network is reported as "4G".
        assertEquals("4G", unisdkdctool.ntGetNetworktype());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4294967296 bytes is 4096 MB and 1610612736 bytes is 1536 MB. getRamMemory returns total,
        // then available, in MB.
        memory.totalMem = 4294967296L;
        memory.availMem = 1610612736L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The expected text uses String.format("%.1f") as well, so the decimal separator follows
        // the same default locale.
        assertArrayEquals(new String[]{String.format("%.1f", 4096f), String.format("%.1f", 1536f)},
                unisdkdctool.getRamMemory());
    }
}
