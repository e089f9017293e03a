/*
 * Checks, against a fake sysfs tree in a temporary folder, how CpuCore lists per-core capacity and
 * picks the big cores when no listed core has a cpu_capacity file.
 */
package com.netease.cpucore;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuCoreTest {
    @Rule
    public TemporaryFolder sysfs = new TemporaryFolder();

    private void write(String path, String text) throws Exception {
        File file = new File(sysfs.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void withoutCpuCapacityTheMaxFrequencyDecidesTheBigCores() throws Exception {
        write("cpu0/cpufreq/cpuinfo_max_freq", "1800000\n");
        write("cpu1/cpufreq/cpuinfo_max_freq", "2400000\n");
        write("cpu2/cpufreq/cpuinfo_max_freq", "2400000\n");
        // A core directory without a cpufreq file is still expected in the list, with capacity 0.
        new File(sysfs.getRoot(), "cpu3").mkdirs();
        // cpu4 is absent, and the expected list leaves cpu5 out, so this capacity file must not
        // show up in the result.
        write("cpu5/cpu_capacity", "1024\n");

        JSONObject info = new JSONObject(new CpuCore(sysfs.getRoot()).getAllCpuCoreCapacity());
        assertEquals("[{\"cpu\":0,\"capacity\":1800000},{\"cpu\":1,\"capacity\":2400000},"
                + "{\"cpu\":2,\"capacity\":2400000},{\"cpu\":3,\"capacity\":0}]", info.getJSONArray("cores").toString());
        // The big cores are those sharing the highest max frequency, 2400000, so cpu1 and cpu2;
        // cpu0 at 1800000 and cpu3 at 0 are left out.
        assertEquals("[1,2]", info.getJSONArray("bigCores").toString());
    }
}
