package com.netease.cpucore;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's CPU cores and their capacities from sysfs, and the binding of this process's
 * threads to chosen cores through the system's taskset command.
 */
public class CpuCore {
    private static final String TAG = "CpuCore";
    private static final long TASKSET_TIMEOUT_MS = 5000;
    /** The kernel keeps 15 characters of a thread's name in comm. */
    private static final int COMM_LENGTH = 15;
    /**
     * The shared instance reads the real sysfs cpu directory; the package-private constructor
     * takes any other directory laid out the same way.
     */
    private static final CpuCore sInstance = new CpuCore(new File("/sys/devices/system/cpu"));

    private final File mCpuDir;

    CpuCore(File cpuDir) {
        mCpuDir = cpuDir;
    }

    public static CpuCore getInstance() {
        return sInstance;
    }

    /**
     * {"cores":[{"cpu":N,"capacity":C},...],"bigCores":[N,...]}: each core's cpu_capacity, or its
     * cpufreq/cpuinfo_max_freq where the kernel gives no capacity (0 when it gives neither); the big
     * cores are those of the highest capacity.
     */
    public String getAllCpuCoreCapacity() {
        List<long[]> cores = new ArrayList<>();
        // With no cpu0 at all, max stays Long.MIN_VALUE and both lists come out empty.
        long max = Long.MIN_VALUE;
        // Cores are probed from cpu0 upward and the scan stops at the first missing cpuN
        // directory, so a gap in the numbering ends the list there.
        for (int cpu = 0; new File(mCpuDir, "cpu" + cpu).isDirectory(); cpu++) {
            File dir = new File(mCpuDir, "cpu" + cpu);
            long capacity = readLong(new File(dir, "cpu_capacity"));
            // readLong gives -1 for a missing or unparsable file, so a negative value means the
            // kernel gave no capacity.
            if (capacity < 0) {
                capacity = Math.max(0, readLong(new File(dir, "cpufreq/cpuinfo_max_freq")));
            }
            cores.add(new long[]{cpu, capacity});
            max = Math.max(max, capacity);
        }
        try {
            JSONArray all = new JSONArray();
            JSONArray big = new JSONArray();
            for (long[] core : cores) {
                all.put(new JSONObject().put("cpu", core[0]).put("capacity", core[1]));
                // Every core equal to the maximum is big: when all cores share one capacity,
                // including all 0, every core is listed as big.
                if (core[1] == max) {
                    big.put(core[0]);
                }
            }
            return new JSONObject().put("cores", all).put("bigCores", big).toString();
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "getAllCpuCoreCapacity: " + e);
            return "{}";
        }
    }

    /** Binds every thread of this process named threadName; 1 when bound, 0 when not. */
    public int bindThreadToBigCoresViaThreadName(String threadName, int[] cpus) {
        File[] tasks = new File("/proc/self/task").listFiles();
        boolean found = false;
        boolean bound = true;
        // listFiles gives null when the directory can't be read; that counts as no threads found,
        // so the result is 0.
        for (File task : tasks == null ? new File[0] : tasks) {
            String comm = readString(new File(task, "comm"));
            if (sameThreadName(threadName, comm)) {
                found = true;
                // The &= keeps going after a failure, so every matching thread still gets its
                // taskset; the result is 1 only if every one exits 0.
                bound &= bindThreadToBigCoresViaTid(Integer.parseInt(task.getName()), cpus) == 1;
            }
        }
        return found && bound ? 1 : 0;
    }

    /**
     * Whether comm is what the kernel keeps of threadName: its first 15 characters, or the last 15
     * of a longer dotted name, as Android's runtime names such a thread.
     */
    private static boolean sameThreadName(String threadName, String comm) {
        if (comm == null || threadName.length() <= COMM_LENGTH) {
            return threadName.equals(comm);
        }
        // For a dotted name of 20 characters, comm may match either characters 0 to 14 or
        // characters 5 to 19.
        return threadName.substring(0, COMM_LENGTH).equals(comm)
                || threadName.contains(".") && threadName.substring(threadName.length() - COMM_LENGTH).equals(comm);
    }

    /**
     * Binds the thread tid to the cpus with `taskset -p <hex mask> <tid>` (cpu n is bit n), which
     * both Android's and util-linux's taskset take; 1 when bound, 0 when not.
     */
    public int bindThreadToBigCoresViaTid(int tid, int[] cpus) {
        BigInteger mask = BigInteger.ZERO;
        // Cpus 0 and 2 give mask 5, sent as "5"; cpus 4 to 7 give f0. An empty cpus sends "0".
        for (int cpu : cpus) {
            mask = mask.or(BigInteger.ONE.shiftLeft(cpu));
        }
        try {
            Process process = new ProcessBuilder("taskset", "-p", mask.toString(16), String.valueOf(tid))
                    .redirectErrorStream(true).start();
            // All output is read before waiting so that a full pipe can't stall taskset; the read
            // ends only when taskset closes its output, so the timeout counts from there.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(TASKSET_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroy();
                return 0;
            }
            UniSdkUtils.i(TAG, "taskset " + tid + ": " + output.trim());
            return process.exitValue() == 0 ? 1 : 0;
        } catch (IOException e) {
            UniSdkUtils.e(TAG, "taskset: " + e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller still sees it; the bind reports 0.
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    /**
     * Null when the file can't be read; the text is trimmed so a trailing newline doesn't break
     * parsing.
     */
    private static String readString(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * -1 stands for a missing or non-numeric file, and can't be told apart from a file that holds
     * -1.
     */
    private static long readLong(File file) {
        String text = readString(file);
        try {
            return text == null ? -1 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
