/*
 * Tests a download module: init must report code 0 and copy a file shipped in the assets into the
 * files directory, byte for byte. A testOrbitV3 extend call must then show a list dialog naming
 * that copied file with its size, while any other method id or unparseable JSON must open no
 * dialog.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.netease.ntunisdk.base.SdkHost;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkDownloadTest {
    private Activity activity;
    private SdkHost host;
    /**
     * Codes passed to the init callback, in arrival order; a single 0 means init succeeded once.
     */
    private final List<Integer> initCodes = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new SdkHost(activity);
        host.addModule(new SdkDownload(activity));
        host.init(initCodes::add);
    }

    @Test
    public void initCopiesShippedFileAndTestOrbitV3ListsIt() throws Exception {
        assertEquals(List.of(0), initCodes);
        File copied = new File(activity.getFilesDir(), "orbit_test.txt");
        byte[] shipped;
        try (InputStream in = activity.getAssets().open("downfilereader/orbit_test.txt")) {
            shipped = in.readAllBytes();
        }
        // The copy must match the asset exactly, not merely exist.
        assertArrayEquals(shipped, Files.readAllBytes(copied.toPath()));

        host.ntExtendFunc("{\"methodId\":\"testOrbitV3\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        CharSequence item = dialog.getListView().getAdapter().getItem(0).toString();
        // The first list item joins name and byte count, e.g. a 120-byte asset gives
        // "orbit_test.txt (120 bytes)".
        assertEquals("orbit_test.txt (" + shipped.length + " bytes)", item);
    }

    @Test
    public void otherMethodIdAndBadJsonOpenNothing() {
        host.ntExtendFunc("{\"methodId\":\"testOrbitV2\"}");
        host.ntExtendFunc("not json");
        // A null latest dialog shows neither call opened any dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
