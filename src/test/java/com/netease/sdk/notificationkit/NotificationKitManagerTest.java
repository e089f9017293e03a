/*
 * Tests a notification manager singleton that polls a listener for download state and posts a
 * notification whose id is name.hashCode(). The listener returns the volatile data field, which
 * tests swap to drive it: code -1 while nothing is known, 0 while downloading and 1 when done,
 * with size as the total and bytes as the amount done. The manager updates on its own timing, so
 * awaitNotification polls the shadow NotificationManager every 50 ms, up to about 5 s, until a
 * condition holds.
 */
package com.netease.sdk.notificationkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.netease.neox.NeoXClient;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.sdk.notificationkit.common.Constant;
import com.netease.sdk.notificationkit.utils.NotificationUtils;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationKitManagerTest {
    private NeoXClient client;
    private NotificationManager manager;
    /**
     * Volatile because the manager's polling reads it from another thread while the test replaces
     * it.
     */
    private volatile JSONObject data;
    private final NotificationListener listener = () -> data;

    @Before
    public void setUp() throws Exception {
        client = Robolectric.buildActivity(NeoXClient.class).setup().get();
        manager = (NotificationManager) client.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each test starts in the unknown state, which shows the prepare title.
        data = state(-1, 0, 0);
    }

    private static JSONObject state(int code, long size, long bytes) throws Exception {
        return new JSONObject().put("code", code).put("size", size).put("bytes", bytes);
    }

    private Notification awaitNotification(String name, Predicate<Notification> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            // A notification's id is the hash of the listened name.
            Notification n = shadowOf(manager).getNotification(name.hashCode());
            if (n != null && condition.test(n)) {
                return n;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("notification not as expected: " + shadowOf(manager).getNotification(name.hashCode()));
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private void stopShowsTheStopTitleAndTheNameListensAgain(String name, int speedMode) throws Exception {
        NotificationKitManager.getInstance().stopListen(client, name);
        // Stopping posts a final auto-cancel notification carrying the stop title.
        Notification stopped = awaitNotification(name, n -> (n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(client.getString(R.string.netease_notificationkit_sdk__download_stop), title(stopped));

        // The 200 ms pause and cancelAll clear the stopped notification; a new one appearing after
        // restart shows stop released the name for reuse.
        Thread.sleep(200);
        manager.cancelAll();
        NotificationKitManager.getInstance().startListen(client, name, 50, speedMode, listener);
        awaitNotification(name, n -> true);
        NotificationKitManager.getInstance().stopListen(client, name);
    }

    @Test
    public void progressThenFinishWithTheGamesTitle() throws Exception {
        // The game's title is consumed by startListen: it is used for progress and the property is
        // reset to "".
        SdkMgr.getInst().setPropStr(Constant.NOTIFICATION_PROGRESS_TITLE, "Downloading patch");
        NotificationKitManager.getInstance().startListen(client, "patch", 50, Constant.SPEED_AVG, listener);
        awaitNotification("patch", n -> title(n).equals(client.getString(R.string.netease_notificationkit_sdk__download_prepare)));
        assertEquals("", SdkMgr.getInst().getPropStr(Constant.NOTIFICATION_PROGRESS_TITLE, ""));

        data = state(0, 2048, 512);
        // 512 of 2048 bytes is 25%; the text reads "25.0%-2.00KB-" with the speed after it.
        Notification progress = awaitNotification("patch", n -> n.extras.getInt(Notification.EXTRA_PROGRESS) == 25);
        assertEquals("Downloading patch", title(progress));
        assertEquals(R.drawable.notificationkit, progress.getSmallIcon().getResId());
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("25.0%-2.00KB-"));

        // Code 1 swaps in the finish title and makes the notification auto-cancel.
        data = state(1, 2048, 2048);
        Notification done = awaitNotification("patch", n -> (n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(client.getString(R.string.netease_notificationkit_sdk__download_finish), title(done));
        // After finishing, new data posts nothing: 200 ms later the very same notification object
        // is still there.
        data = state(0, 2048, 1024);
        Thread.sleep(200);
        assertSame(done, shadowOf(manager).getNotification("patch".hashCode()));
    }

    @Test
    public void stopFlushesTheStopTitleAndReleasesTheName() throws Exception {
        NotificationKitManager.getInstance().startListen(client, "obb", 50, Constant.SPEED_INSTANT, listener);
        data = state(0, 1000, 100);
        awaitNotification("obb", n -> n.extras.getInt(Notification.EXTRA_PROGRESS) == 10);
        stopShowsTheStopTitleAndTheNameListensAgain("obb", Constant.SPEED_INSTANT);
    }

    @Test
    public void nothingOfNothingPostsNoProgressAndStopsAsAnyOther() throws Exception {
        NotificationKitManager.getInstance().startListen(client, "empty", 50, Constant.SPEED_AVG, listener);
        // cancelAll removes the prepare notification, so a null later proves no progress was
        // posted for zero of zero bytes.
        manager.cancelAll();
        data = state(0, 0, 0);
        Thread.sleep(300);
        assertNull(shadowOf(manager).getNotification("empty".hashCode()));

        data = state(-1, 0, 0);
        stopShowsTheStopTitleAndTheNameListensAgain("empty", Constant.SPEED_AVG);
    }

    @Test
    public void aHostWithoutALauncherActivityStillGetsItsNotification() throws Exception {
        // With the launcher activity removed, the notification must still get a content intent.
        shadowOf(client.getPackageManager()).removeActivity(new ComponentName(client, NeoXClient.class));
        NotificationKitManager.getInstance().startListen(client, "nolauncher", 50, Constant.SPEED_AVG, listener);
        awaitNotification("nolauncher", n -> n.contentIntent != null);
        NotificationKitManager.getInstance().stopListen(client, "nolauncher");
    }

    @Test
    public void sizeAndSpeedTexts() {
        // Sizes under 1024 stay in bytes; larger ones divide by 1024 with two decimals, e.g. 1536
        // gives 1.50KB and 3 MiB gives 3.00MB.
        assertEquals("512B", NotificationUtils.getTransformSize(512));
        assertEquals("1.50KB", NotificationUtils.getTransformSize(1536));
        assertEquals("3.00MB", NotificationUtils.getTransformSize(3L * 1024 * 1024));
        // Going from 1024 to 2048 bytes in 500 gives 2.00KB, i.e. 2048 per 1000; no change gives
        // 0B, as does the two-argument call with 4096 then 0.
        assertEquals("2.00KB", NotificationUtils.getInternetSpeed(1024, 2048, 500));
        assertEquals("0B", NotificationUtils.getInternetSpeed(1024, 1024, 1000));
        assertEquals("0B", NotificationUtils.getInternetSpeed(4096, 0));
    }
}
