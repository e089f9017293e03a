/*
 * Tests a CPU-core module hosted by SdkHost through JSON extend calls, checking both the reply
 * code and the kernel's own record of which CPUs a real thread may run on. Each test starts a
 * named worker thread that parks on a latch until tearDown releases it, so the thread exists while
 * binding calls act on it. call() sends one request and expects exactly one reply. workerTid and
 * allowedCpus read /proc/self/task to find the worker's kernel thread id and its
 * Cpus_allowed_list, so bindings are checked independently of the module.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.ntunisdk.base.SdkHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkCpuCoreTest {
    /** Longer than the 15 characters that the kernel keeps of a thread's name. */
    private static final String THREAD_NAME = "cpucore-test-worker";

    private SdkHost host;
    /**
     * Filled by the extend-func listener; call() empties it before each request so the single
     * reply can be picked out.
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * Released only in tearDown; until then the worker blocks on it and stays alive for the tests
     * to bind.
     */
    private final CountDownLatch stop = new CountDownLatch(1);
    private Thread worker;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new SdkHost(activity);
        host.addModule(new SdkCpuCore(activity));
        host.setExtendFuncListener(replies::add);
        host.init(code -> { });
        // setUp waits on this until the worker has run, so its /proc task entry exists before any
        // test looks it up.
        CountDownLatch started = new CountDownLatch(1);
        worker = new Thread(() -> {
            started.countDown();
            try {
                stop.await();
            } catch (InterruptedException ignored) {
            }
        }, THREAD_NAME);
        worker.start();
        started.await();
    }

    @After
    public void tearDown() throws Exception {
        stop.countDown();
        // Joining ensures this test's worker is gone before the next test's worker, which has the
        // same name, is searched for in /proc.
        worker.join();
    }

    private JSONObject call(String json) throws Exception {
        replies.clear();
        host.ntExtendFunc(json);
        // Each request must yield exactly one reply; a missing or duplicated reply fails here
        // rather than later.
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    private static String workerTid() throws Exception {
        for (File task : new File("/proc/self/task").listFiles()) {
            // The kernel's comm file holds the name cut to 15 characters, "cpucore-test-wo", plus
            // a newline that trim removes; null is returned when no task matches.
            if (THREAD_NAME.substring(0, 15).equals(new String(Files.readAllBytes(new File(task, "comm").toPath())).trim())) {
                return task.getName();
            }
        }
        return null;
    }

    private static String allowedCpus(String tid) throws Exception {
        for (String line : Files.readAllLines(new File("/proc/self/task/" + tid + "/status").toPath())) {
            if (line.startsWith("Cpus_allowed_list:")) {
                // Returns the text after the label, e.g. "0" for a thread bound to CPU 0 or a
                // range such as "0-7" for an unbound one.
                return line.substring("Cpus_allowed_list:".length()).trim();
            }
        }
        return null;
    }

    @Test
    public void getBigCoresListsThisMachinesCores() throws Exception {
        JSONObject reply = call("{\"methodId\":\"getBigCores\"}");
        assertEquals(1, reply.getInt("code"));
        JSONArray cores = reply.getJSONObject("result").getJSONArray("cores");
        // The cores array must cover at least every processor the runtime reports.
        assertTrue(cores.length() >= Runtime.getRuntime().availableProcessors());
        assertTrue(reply.getJSONObject("result").getJSONArray("bigCores").length() > 0);
    }

    @Test
    public void bindsNamedThreadToCpu0() throws Exception {
        // The full 19-character name is sent although the kernel keeps only 15 characters of it;
        // the binding is then read back from the kernel.
        JSONObject reply = call("{\"methodId\":\"bindThreadToBigCoresViaThreadName\",\"threadName\":\"" + THREAD_NAME + "\",\"cpus\":[0]}");
        assertEquals(1, reply.getInt("code"));
        assertEquals("0", allowedCpus(workerTid()));
    }

    @Test
    public void bindsThreadByTidToCpu1() throws Exception {
        String tid = workerTid();
        assertNotNull(tid);
        // The tid goes into the JSON as a bare number, not a string.
        JSONObject reply = call("{\"methodId\":\"bindThreadToBigCoresViaTid\",\"tid\":" + tid + ",\"cpus\":[1]}");
        assertEquals(1, reply.getInt("code"));
        assertEquals("1", allowedCpus(tid));
    }

    @Test
    public void badArgumentsAnswerCode0WithoutBinding() throws Exception {
        // The binding is recorded first so the last assertion can show that none of the failing
        // calls changed it.
        String before = allowedCpus(workerTid());
        // Failing cases in order: unknown thread name, no cpus array, empty name, tid without
        // cpus, and a CPU index of 4096.
        assertEquals(0, call("{\"methodId\":\"bindThreadToBigCoresViaThreadName\",\"threadName\":\"no-such-thread\",\"cpus\":[0]}").getInt("code"));
        assertEquals(0, call("{\"methodId\":\"bindThreadToBigCoresViaThreadName\",\"threadName\":\"" + THREAD_NAME + "\"}").getInt("code"));
        assertEquals(0, call("{\"methodId\":\"bindThreadToBigCoresViaThreadName\",\"threadName\":\"\",\"cpus\":[0]}").getInt("code"));
        assertEquals(0, call("{\"methodId\":\"bindThreadToBigCoresViaTid\",\"tid\":" + workerTid() + "}").getInt("code"));
        assertEquals(0, call("{\"methodId\":\"bindThreadToBigCoresViaTid\",\"tid\":" + workerTid() + ",\"cpus\":[4096]}").getInt("code"));
        assertEquals(before, allowedCpus(workerTid()));
    }
}
