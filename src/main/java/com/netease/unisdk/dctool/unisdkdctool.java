/*
 * Bridges an app to a native diagnostics library that is loaded once and only treated as ready
 * after a delayed timer fires. Setter methods fill one shared parameter template. The four request
 * methods tag the template with a type code, push a clone of it onto a pending list, and try to
 * drain that list. Draining replays every field of each queued clone into native setters and then
 * fires the native action that matches its type. Helper methods read connectivity, memory, CPU and
 * device identifiers from the stored Context or from /proc and /sys files, and return placeholder
 * strings when the context is unset or a read fails.
 */
package com.netease.unisdk.dctool;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;


/**
 * All state is static, so the whole process shares one library load, one template, one queue and
 * one listener.
 */
public class unisdkdctool {
    /**
     * Set by ntInitConfigOfdctool; while it is null, every device query logs a warning and returns
     * its placeholder.
     */
    private static Context unisdkdctoolCtx;
    private static unisdkdctoolListener dctoolListener;
    /**
     * Volatile because the timer thread writes it, while ntGetSDKLog, ntGetProp and
     * ntResetDocument read it without holding the class lock.
     */
    private static volatile boolean SDKloadedSuccessed;
    /**
     * Set before the library is loaded, so a second pass through the guard below cannot load it
     * twice or schedule a second timer.
     */
    private static boolean SDKloadedFirstSuccessed;
    /**
     * The last ID passed to OnToolCallback, kept so that an ID repeated back-to-back is forwarded
     * only once; init resets it to null.
     */
    private static String uploadID;

    /**
     * A mutable template that the setters write into; native code never sees it directly, only
     * clones queued by the request methods.
     */
    private static unisdkdctoolparams dctoolparams = new unisdkdctoolparams();
    /**
     * Pending requests with the newest at index 0, so the oldest sits at the highest index.
     */
    private static List<unisdkdctoolparams> dctoolparamsList = new ArrayList<>();

    static {
        Log.d("DCTOOL",
                "System loadLibrary with Thread, current thread="
                        + Thread.currentThread().getId());
        try {
            // Runs on the Timer's own thread, not on the thread that loaded the class.
            TimerTask taskFunc = new TimerTask() {
                @Override
                public void run() {
                    // This always holds when the task runs, because the flag is set before the
                    // timer is scheduled.
                    if (SDKloadedFirstSuccessed) {
                        SDKloadedSuccessed = true;
                        Log.d("DCTOOL",
                                "System loadLibrary, after 8s, Consider Successed, current thread="
                                        + Thread.currentThread().getId());
                        ntStartDetect();
                    }
                }
            };
            Log.d("DCTOOL",
                    "System loadLibrary, have Runable, current thread="
                            + Thread.currentThread().getId());
            if (!SDKloadedFirstSuccessed) {
                SDKloadedFirstSuccessed = true;
                // If this throws, the Timer line is skipped and SDKloadedSuccessed stays false for
                // good: requests keep queuing and the native getters keep returning "".
                System.loadLibrary("unisdkdctool");
                Log.d("DCTOOL",
                        "System loadLibrary, have DONE, current thread="
                                + Thread.currentThread().getId());
                // native calls are only treated as usable 8s after loading; queued requests run then
                new Timer().schedule(taskFunc, 8 * 1000);
                Log.d("DCTOOL",
                        "System loadLibrary, Timer Task scheduled, current thread="
                                + Thread.currentThread().getId());
            }
        } catch (UnsatisfiedLinkError e) {
            Log.d("DCTOOL",
                    "System loadLibrary, UnsatisfiedLinkError="
                            + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("DCTOOL",
                    "System loadLibrary, Exception="
                            + e.getLocalizedMessage());
            SDKloadedSuccessed = false;
            e.printStackTrace();
        } catch (Error e) {
            Log.d("DCTOOL",
                    "System loadLibrary, ERROR="
                            + e.getLocalizedMessage());
            SDKloadedSuccessed = false;
        }
    }

    /**
     * The first call with a non-null context wins, and later calls change nothing. A call with a
     * null context still stores its listener, and a later call can then replace both the context
     * and the listener.
     */
    public static void ntInitConfigOfdctool(Context context, unisdkdctoolListener listener) {
        if (unisdkdctoolCtx == null) {
            unisdkdctoolCtx = context;
            dctoolListener = listener;
            uploadID = null;
            Log.d("DCTOOL", "ntInitConfigOfdctool AppContext :" + context
                    + ".");
            Log.d("DCTOOL", "ntInitConfigOfdctool listener :" + listener
                    + ".");
        }

        // Reached only when the context is still null after the assignment above, meaning every
        // call so far passed null.
        if (unisdkdctoolCtx == null) {
            Log.d("DCTOOL",
                    "检查下初始化时传入的AppContext是否为null，一般是在调用时间过早导致AppContext为null导致的。这种情况可以忽略；或者调整下初始化的调用时机；或者增加判断，在AppContext为null的时候，不要调用诊断。");
        }
    }

    /**
     * Returns "wifi", "2G", "3G" or "4G", a raw subtype name, or "unknown". "unknown" covers three
     * cases: no context, no connected network, and a connected type that is neither WIFI nor
     * MOBILE.
     */
    public static String ntGetNetworktype() {
        String networkType = "unknown";
        try {
            if (unisdkdctoolCtx == null) {
                Log.d("DCTOOL",
                "检查下初始化时传入的AppContext是否为null，一般是在调用时间过早导致AppContext为null导致的。这种情况可以忽略；或者调整下初始化的调用时机；或者增加判断，在AppContext为null的时候，不要调用诊断。");
                return networkType;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) unisdkdctoolCtx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager
                    .getActiveNetworkInfo();
            // A missing network or one that is not connected leaves the result "unknown".
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                String type = activeNetInfo.getTypeName();
                if (type.equalsIgnoreCase("WIFI")) {
                    networkType = "wifi";
                } else if (type.equalsIgnoreCase("MOBILE")) {
                    int iNetworkType = activeNetInfo.getSubtype();
                    String stringNetworkType = activeNetInfo.getSubtypeName();
                    // Maps known subtype constants to a generation label. For example,
                    // NETWORK_TYPE_HSPA gives "3G" and NETWORK_TYPE_LTE gives "4G".
                    switch (iNetworkType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            networkType = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            networkType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            networkType = "4G";
                            break;
                        // Unlisted subtypes fall back to their name. For example, a subtype named
                        // "WCDMA" becomes "3G", while any other name is returned unchanged.
                        default:
                            if (stringNetworkType
                                    .equalsIgnoreCase("TD-SCDMA")
                                    || stringNetworkType
                                    .equalsIgnoreCase("WCDMA")
                                    || stringNetworkType
                                    .equalsIgnoreCase("CDMA2000")) {
                                networkType = "3G";
                            } else {
                                networkType = stringNetworkType;
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
        }
        Log.d("DCTOOL", "Getting NETWORK_TYPE in java : " + networkType);
        return networkType;
    }

    /**
     * Builds the body of a JSON object without the surrounding braces, so the caller must wrap it.
     * The result looks like "network_type":"wifi","mem_total":"3712.0",... with every value quoted
     * as a string, including the numbers. If any step throws, the whole result is "unknown".
     */
    public static String ntGetDeviceInfo() {
        String info = "unknown";
        try {

            String networkType = ntGetNetworktype();
            String[] raminfos = getRamMemory();
            info = String
                    .format("\"network_type\":\"%s\",\"mem_total\":\"%s\",\"mem_idle\":\"%s\",\"cpu_model\":\"%s\",\"cpu_clockspeed\":\"%s\",\"device_id\":\"%s\"",
                            networkType, raminfos[0], raminfos[1],
                            getCpuName(), getCurCpuFreq(), getDeviceUDID());

            Log.d("DCTOOL", "Getting DeviceInfo in java : " + info);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
        }
        return info;
    }

    /**
     * Returns {total, available} RAM in MiB with one decimal place, or {"0.0","0.0"} when there is
     * no context.
     */
    public static String[] getRamMemory() {
        String[] ramresult = {"0.0", "0.0"};
        try {
            if (unisdkdctoolCtx == null) {
                Log.d("DCTOOL",
                        "检查下初始化时传入的AppContext是否为null，一般是在调用时间过早导致AppContext为null导致的。这种情况可以忽略；或者调整下初始化的调用时机；或者增加判断，在AppContext为null的时候，不要调用诊断。");
                return ramresult;
            }
            ActivityManager am = (ActivityManager) unisdkdctoolCtx
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // Bytes are divided by 1024 twice. For example, a totalMem of 3,892,314,112 bytes
            // gives 3712.0.
            float totalRam = memoryInfo.totalMem / (float) 1024 / 1024;
            float availRam = memoryInfo.availMem / (float) 1024 / 1024;

            // String.format uses the default locale, so the decimal separator can be a comma on
            // some devices.
            ramresult[0] = String.format("%.1f", totalRam);
            ramresult[1] = String.format("%.1f", availRam);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
        }
        return ramresult;
    }

    /**
     * An Activity context yields the secure ANDROID_ID; any other context asks TelephonyManager
     * for the device ID. The placeholder is returned when there is no context or when either call
     * throws, for example because a permission is missing.
     */
    public static String getDeviceUDID() {
        String device_id = "unknown_activity_Notcreate_or_Notset";

        if (unisdkdctoolCtx == null) {
            Log.d("DCTOOL",
            "检查下初始化时传入的AppContext是否为null，一般是在调用时间过早导致AppContext为null导致的。这种情况可以忽略；或者调整下初始化的调用时机；或者增加判断，在AppContext为null的时候，不要调用诊断。");
            return device_id;
        }
        try {
            if (unisdkdctoolCtx instanceof Activity) {
                device_id = Settings.Secure.getString(
                        unisdkdctoolCtx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

            } else {
                TelephonyManager tm = (TelephonyManager) unisdkdctoolCtx
                        .getSystemService(Context.TELEPHONY_SERVICE);
                device_id = tm.getDeviceId();
            }
        } catch (Exception | Error e) {

        }
        return device_id;
    }

    /**
     * Only logs each line of /proc/cpuinfo and returns nothing; an IOException ends the loop
     * silently.
     */
    public static void getCpuMemory() {
        String str = null;

        try {

            FileReader fr = null;

            fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            while ((str = br.readLine()) != null) {

                Log.d("DCTOOL", "---" + str);
            }
            br.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Returns {cpu name, current frequency of cpu0}, using the same readers that ntGetDeviceInfo
     * uses.
     */
    public static String[] getCpuInfo() {
        String[] cpuInfo = {"", ""};
        cpuInfo[0] = getCpuName();
        cpuInfo[1] = getCurCpuFreq() + "";
        return cpuInfo;
    }

    /**
     * Takes only the first line of /proc/cpuinfo and keeps the text after its first colon and
     * whitespace. For example, "Processor\t: ARMv7 Processor rev 1 (v7l)" gives "ARMv7 Processor
     * rev 1 (v7l)". The result is "unknown" if the file cannot be opened or read.
     */
    public static String getCpuName() {
        FileReader fr = null;
        BufferedReader br = null;
        String cpuName = "unknown";

        try {

            fr = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fr);
            String[] nameFields = br.readLine().split(":\\s+", 2);
            cpuName = nameFields[1];
            return cpuName;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cpuName;
    }


    /**
     * Returns the trimmed first line of cpu0's scaling_cur_freq, which the kernel reports in kHz.
     * For example, "1804800" means about 1.8 GHz. The result is "0" when the file is missing or
     * unreadable.
     */
    public static String getCurCpuFreq() {
        FileReader fr = null;
        BufferedReader br = null;
        String result = "0";
        try {
            fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
            br = new BufferedReader(fr);
            String text = br.readLine();
            result = text.trim();
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Parses the trimmed first line as an int, and returns 0 when opening or reading fails.
     */
    public static int getCpuIdle(){
        FileReader fr = null;
        BufferedReader br = null;
        String text;
        int result = 0;
        try {
            fr = new FileReader("/sys/devices/system/cpu/cpu0/cpuidle/state0/");
            br = new BufferedReader(fr);
            text = br.readLine();
            result = Integer.parseInt(text.trim());
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;

    }
    /**
     * Drains the queue only after the delayed timer has marked the library usable. Before that,
     * requests just accumulate. Both request calls and the timer thread call this, so it and the
     * calls that queue hold the class lock.
     */
    private static synchronized void ntStartDetect() {
        // The lock is held for the whole drain, so a request call cannot add to the list while
        // indices are being walked.
        try {
            Log.d("DCTOOL",
                    "ntStart() queue size (" + dctoolparamsList.size()
                            + "), current thread="
                            + Thread.currentThread().getId());
            // Before the library is ready, the method returns with the queue untouched; the timer
            // task drains it later.
            if (!SDKloadedSuccessed) {
                return;
            }
            Log.d("DCTOOL", "ntStart() after so loaded, current thread="
                    + Thread.currentThread().getId());

            // Walking from the end runs the oldest request first. Removing index i never shifts
            // indices that are still to be visited. For example, with [C, B, A], A runs and is
            // removed at index 2, then B at 1, then C at 0.
            for (int i = dctoolparamsList.size() - 1; i >= 0; i--) {
                ntStartQueue(i);
            }

        } catch (Exception | Error e) {

        }
    }

    /**
     * Replays one queued request into native code, then removes it. If any native call throws, the
     * catch skips the removal, so the entry stays queued and is retried on the next drain.
     */
    private static void ntStartQueue(int i) {
        try {
            if (!SDKloadedSuccessed) {
                return;
            }

            // A bounds guard in case the list has shrunk below i.
            if (i >= dctoolparamsList.size()) {
                return;
            }

            Log.d("DCTOOL", "ntStart() with native and reset.");
            unisdkdctoolparams p = dctoolparamsList.get(i);

            // The native document is reset first, so fields left by the previous request don't
            // leak into this one.
            ntResetDocumentwithNative();
            ntSetLogOpenwithNative(p.isLogopen());
            ntSetUseHttpswithNative(p.isUsehttps());
            ntSetSaURLwithNative(p.getSaurl());
            ntSetManualURL1withNative(p.getCustomize_host1());
            ntSetManualURL2withNative(p.getCustomize_host2());
            ntSetManualURL3withNative(p.getCustomize_host3());
            ntSetGroupIdwithNative(p.getGroupid());
            ntSetRegionURLwithNative(p.getRegionurl());
            ntSetUploadURLwithNative(p.getUploadurl());
            ntSetRegionwithNative(p.getRegion());
            ntSetProductwithNative(p.getProduct());
            ntSetOswithNative(p.getOs());
            ntSetOsVersionwithNative(p.getOsversion());
            ntSetMobileTypewithNative(p.getMobiletype());
            ntSetNetworkTypewithNative(p.getNetworktype());
            ntSetStartTypewithNative(p.getStarttype());
            ntSetUserNamewithNative(p.getUsername());
            ntSetUserIdwithNative(p.getUserid());
            ntSetDeviceIdwithNative(p.getDeviceid());
            ntSetChannelNamewithNative(p.getChannelname());
            ntSetChannelSDKInitialwithNative(p.isInitresult());
            ntSetChannelSDKSignInwithNative(p.isSigninresult());
            ntSetChannelSDKPaymentwithNative(p.isPayment());
            ntSetScenewithNative(p.getScene());
            ntSetServerNamewithNative(p.getServername());
            ntSetServerIPwithNative(p.getServerip());
            ntSetServerPortwithNative(p.getServerport());
            ntSetServerListURLwithNative(p.getServerlisturl());
            ntSetPatchURLwithNative(p.getPatchurl());
            ntSetPatchListURLwithNative(p.getPatchlisturl());
            // Custom properties are pushed after the fixed fields, one native call per entry; a
            // null or empty map is skipped.
            if (p.getProp() != null && p.getProp().size() > 0) {
                for (Map.Entry<String, String> entry : p.getProp().entrySet()) {
                    ntSetPropwithNative(entry.getKey(), entry.getValue());
                }
            }
            // Type codes: 0 starts, 1 runs head, 2 runs ping and 3 runs trace. Any other code
            // fires nothing, but the entry is still removed below.
            if (p.getType() == 0) {
                ntStartwithNative();
            }
            if (1 == p.getType()) {
                ntManualHeadwithNative();
            }
            if (2 == p.getType()) {
                ntManualPingwithNative();
            }
            if (3 == p.getType()) {
                ntManualTracewithNative();
            }
            // Reached only if every native call above succeeded.
            dctoolparamsList.remove(i);

        } catch (UnsatisfiedLinkError e) {
            Log.d("DCTOOL",
                    "StartQueue, UnsatisfiedLinkError="
                            + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            Log.d("DCTOOL", "StartQueue="
                    + e.getLocalizedMessage());
        }
    }


    /**
     * Tags the template with type 0, queues a clone of it at the head of the list, then drains. If
     * cloning fails, nothing is queued, but earlier entries are still drained. The type stays on
     * the template until another request method overwrites it.
     */
    public static synchronized void ntStart() {
        try {
            dctoolparams.setType(0);
            dctoolparamsList.add(0, (unisdkdctoolparams) dctoolparams.clone());
        } catch (Exception | Error e) {

        }
        ntStartDetect();
    }

    /**
     * Same as ntStart, but with type code 1, which fires the native head action.
     */
    public static synchronized void ntManualHead() {
        try {
            dctoolparams.setType(1);
            dctoolparamsList.add(0, (unisdkdctoolparams) dctoolparams.clone());
        } catch (Exception | Error e) {

        }
        ntStartDetect();
    }

    /**
     * Same as ntStart, but with type code 2, which fires the native ping action.
     */
    public static synchronized void ntManualPing() {
        try {
            dctoolparams.setType(2);
            dctoolparamsList.add(0, (unisdkdctoolparams) dctoolparams.clone());
        } catch (Exception | Error e) {

        }
        ntStartDetect();
    }

    /**
     * Same as ntStart, but with type code 3, which fires the native trace action.
     */
    public static synchronized void ntManualTrace() {
        try {
            dctoolparams.setType(3);
            dctoolparamsList.add(0, (unisdkdctoolparams) dctoolparams.clone());
        } catch (Exception | Error e) {

        }
        ntStartDetect();
    }

    /**
     * This and the setters below only change the template. Their values reach native code only
     * when a later request call queues a clone and that clone is drained.
     */
    public static void ntSetLogOpen(boolean isopen) {
        dctoolparams.setLogopen(isopen);
    }

    public static void ntSetUseHttps(boolean isuse) {
        dctoolparams.setUsehttps(isuse);
    }

    public static void ntSetSaURL(String saurl) {
        dctoolparams.setSaurl(saurl);
    }

    public static void ntSetManualURL1(String c_host1) {
        dctoolparams.setCustomize_host1(c_host1);
    }

    public static void ntSetManualURL2(String c_host2) {
        dctoolparams.setCustomize_host2(c_host2);
    }

    public static void ntSetManualURL3(String c_host3) {
        dctoolparams.setCustomize_host3(c_host3);
    }

    public static void ntSetGroupId(String groupid) {
        dctoolparams.setGroupid(groupid);
    }

    public static void ntSetRegionURL(String regionurl) {
        dctoolparams.setRegionurl(regionurl);
    }

    public static void ntSetUploadURL(String uploadurl) {
        dctoolparams.setUploadurl(uploadurl);
    }

    /**
     * The region is passed through as an int with no range check here.
     */
    public static void ntSetRegion(int region) {
        dctoolparams.setRegion(region);
    }

    public static void ntSetProduct(String product) {
        dctoolparams.setProduct(product);
    }

    public static void ntSetOs(String os) {
        dctoolparams.setOs(os);
    }

    public static void ntSetOsVersion(String osver) {
        dctoolparams.setOsversion(osver);
    }

    public static void ntSetMobileType(String mto) {
        dctoolparams.setMobiletype(mto);
    }

    public static void ntSetNetworkType(String nto) {
        dctoolparams.setNetworktype(nto);
    }

    public static void ntSetStartType(String sttype) {
        dctoolparams.setStarttype(sttype);
    }

    public static void ntSetUserName(String uname) {
        dctoolparams.setUsername(uname);
    }

    public static void ntSetUserId(String uid) {
        dctoolparams.setUserid(uid);
    }

    public static void ntSetDeviceId(String did) {
        dctoolparams.setDeviceid(did);
    }

    public static void ntSetChannelName(String cname) {
        dctoolparams.setChannelname(cname);
    }

    public static void ntSetChannelSDKInitial(boolean sinit) {
        dctoolparams.setInitresult(sinit);
    }

    public static void ntSetChannelSDKSignIn(boolean ssign) {
        dctoolparams.setSigninresult(ssign);
    }

    public static void ntSetChannelSDKPayment(boolean spy) {
        dctoolparams.setPayment(spy);
    }

    public static void ntSetScene(int scene) {
        dctoolparams.setScene(scene);
    }

    public static void ntSetServerName(String svname) {
        dctoolparams.setServername(svname);
    }

    public static void ntSetServerIP(String ip) {
        dctoolparams.setServerip(ip);
    }

    /**
     * The port is stored as given; no range check is applied here.
     */
    public static void ntSetServerPort(int port) {
        dctoolparams.setServerport(port);
    }

    public static void ntSetServerListURL(String svlistURL) {
        dctoolparams.setServerlisturl(svlistURL);
    }

    public static void ntSetPatchURL(String ptURL) {
        dctoolparams.setPatchurl(ptURL);
    }

    public static void ntSetPatchListURL(String ptlistURL) {
        dctoolparams.setPatchlisturl(ptlistURL);
    }

    /**
     * Clears the template, and also the native document once the library is ready. Requests
     * already queued are not affected.
     */
    public static void ntResetDocument() {
        dctoolparams.reset();
        if (SDKloadedSuccessed) {
            ntResetDocumentwithNative();
        }
    }

    /**
     * Adds to the template's property map, so a repeated key overwrites the earlier value. The
     * entries are replayed into native code when a request is drained.
     */
    public static void ntSetProp(String key, String value) {
        dctoolparams.getProp().put(key, value);
    }

    /**
     * Returns "" until the delayed timer has marked the library ready, so callers cannot tell an
     * empty log from a library that is not yet usable.
     */
    public static String ntGetSDKLog() {
        if (SDKloadedSuccessed) {
            return ntGetSDKLogwithNative();
        } else {
            return "";
        }
    }

    /**
     * Reads the property from the native side, not from the template, so a value set with
     * ntSetProp shows up only after a request carrying it has been drained.
     */
    public static String ntGetProp(String key) {
        if (SDKloadedSuccessed) {
            return ntGetPropwithNative(key);
        } else {
            return "";
        }
    }

    /**
     * Forwards an ID only when it differs from the previous one. For example, the sequence "A",
     * "A", "B" reaches the listener as "A" then "B". A null ID is forwarded every time, because it
     * never matches through equals.
     */
    public static void OnToolCallback(String strID) {
        try {
            Log.d("DCTOOL",
                    "OnToolCallback : " + strID);
            Log.d("DCTOOL",
                    "OnToolCallback, current thread="
                            + Thread.currentThread().getId());
            if (uploadID == null || !uploadID.equals(strID)) {
                uploadID = strID;
                finishUploadID(uploadID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
        }
    }

    /**
     * Without a listener the ID is logged and dropped. Because uploadID was already updated, the
     * same ID arriving again later is not forwarded even after a listener exists.
     */
    private static void finishUploadID(String strID) {
        try {
            if (dctoolListener == null) {
                Log.d("DCTOOL",
                          "检查下初始化时传入的dctoolListener回调是否为null，一般是在调用时间过早导致dctoolListener为null导致的。这种情况可以忽略；或者调整下初始化的调用时机；");
                return;
            }
            Log.d("DCTOOL",
                    "onUploadID, current thread="
                            + Thread.currentThread().getId());
            dctoolListener.onUploadID(strID);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
        }
    }

    /**
     * The native action methods. Calling them before the library is loaded raises
     * UnsatisfiedLinkError, which is why the public wrappers check SDKloadedSuccessed or go
     * through the queue.
     */
    public static native void ntStartwithNative();

    public static native void ntManualHeadwithNative();

    public static native void ntManualPingwithNative();

    public static native void ntManualTracewithNative();

    public static native void ntResetDocumentwithNative();




    /**
     * The native setters mirror the Java setters one for one; ntStartQueue calls them in a fixed
     * order after a reset.
     */
    public static native void ntSetLogOpenwithNative(boolean isopen);

    public static native void ntSetUseHttpswithNative(boolean isuse);

    public static native void ntSetSaURLwithNative(String saURL);

    public static native void ntSetManualURL1withNative(String cHost1);

    public static native void ntSetManualURL2withNative(String cHost2);

    public static native void ntSetManualURL3withNative(String cHost3);

    public static native void ntSetGroupIdwithNative(String groupID);

    public static native void ntSetRegionURLwithNative(String regionURL);

    public static native void ntSetUploadURLwithNative(String uploadURL);

    public static native void ntSetRegionwithNative(int region);

    public static native void ntSetProductwithNative(String product);

    public static native void ntSetOswithNative(String os);

    public static native void ntSetOsVersionwithNative(String osVersion);

    public static native void ntSetMobileTypewithNative(String mobileType);

    public static native void ntSetNetworkTypewithNative(String networkType);

    public static native void ntSetStartTypewithNative(String startType);

    public static native void ntSetUserNamewithNative(String userName);

    public static native void ntSetUserIdwithNative(String userID);

    public static native void ntSetDeviceIdwithNative(String deviceID);

    public static native void ntSetChannelNamewithNative(String channelName);

    public static native void ntSetChannelSDKInitialwithNative(boolean result);

    public static native void ntSetChannelSDKSignInwithNative(boolean result);

    public static native void ntSetChannelSDKPaymentwithNative(boolean result);

    public static native void ntSetScenewithNative(int scene);

    public static native void ntSetServerNamewithNative(String serverName);

    public static native void ntSetServerIPwithNative(String serverIP);

    public static native void ntSetServerPortwithNative(int serverPort);

    public static native void ntSetServerListURLwithNative(String serverListURL);

    public static native void ntSetPatchURLwithNative(String patchURL);

    public static native void ntSetPatchListURLwithNative(String patchListURL);

    /**
     * Called once for each property map entry of a queued request.
     */
    public static native void ntSetPropwithNative(String key, String value);

    /**
     * Backs ntGetProp and ntGetSDKLog, which call it only once the library is marked ready.
     */
    public static native String ntGetPropwithNative(String key);

    public static native String ntGetSDKLogwithNative();


}
