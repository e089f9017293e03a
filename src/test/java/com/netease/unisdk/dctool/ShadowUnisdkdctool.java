/*
 * Robolectric shadow that replaces the native methods of unisdkdctool with static Java bodies, so
 * tests can run the library without its native code. Every void method appends one text record to
 * the shared calls list. Most setters record "Name=value", the property setter records "prop
 * key=value", and reset, start and ping record just that word. Tests clear the list in setUp and
 * then read it to see which native calls ran and in what order. The log getter records nothing and
 * returns a fixed string.
 */
package com.netease.unisdk.dctool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the calls into the diagnosis library's native methods, which are not rebuilt. */
@Implements(unisdkdctool.class)
public class ShadowUnisdkdctool {
    /**
     * The list is static and shared by all tests in the class, so the test clears it after each
     * init. It is synchronized because records come both from the thread that replays queued
     * requests and from several test threads at once. A reader should copy it before walking
     * through it, as the test does.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void ntResetDocumentwithNative() {
        // "reset" is the first record of each replayed request batch, which the test uses to find
        // where each batch begins.
        calls.add("reset");
    }

    @Implementation
    protected static void ntStartwithNative() {
        // The test splits the list just after the first "start" record to separate two queued
        // requests.
        calls.add("start");
    }

    @Implementation
    protected static void ntManualPingwithNative() {
        // "ping" ends the second batch, and the test polls for it to know that replay has
        // finished.
        calls.add("ping");
    }

    @Implementation
    protected static void ntSetPropwithNative(String key, String value) {
        // Property records carry a "prop " prefix and no "Name=" form, for example
        // ntSetPropwithNative("k1", "v1") gives "prop k1=v1".
        calls.add("prop " + key + "=" + value);
    }

    @Implementation
    protected static String ntGetSDKLogwithNative() {
        // Returns a fixed text and adds no record, so a log read never changes the call counts.
        // The test expects this text only after the library counts as loaded.
        return "native log";
    }

    @Implementation
    protected static void ntSetLogOpenwithNative(boolean value) {
        // A boolean is joined by string concatenation as "true" or "false", so the record is
        // "LogOpen=true" or "LogOpen=false".
        calls.add("LogOpen=" + value);
    }

    @Implementation
    protected static void ntSetUseHttpswithNative(boolean value) {
        calls.add("UseHttps=" + value);
    }

    @Implementation
    protected static void ntSetSaURLwithNative(String value) {
        // A null String argument is recorded as "SaURL=null" by concatenation. Each String setter
        // below behaves the same way.
        calls.add("SaURL=" + value);
    }

    @Implementation
    protected static void ntSetManualURL1withNative(String value) {
        calls.add("ManualURL1=" + value);
    }

    @Implementation
    protected static void ntSetManualURL2withNative(String value) {
        calls.add("ManualURL2=" + value);
    }

    @Implementation
    protected static void ntSetManualURL3withNative(String value) {
        calls.add("ManualURL3=" + value);
    }

    @Implementation
    protected static void ntSetGroupIdwithNative(String value) {
        calls.add("GroupId=" + value);
    }

    @Implementation
    protected static void ntSetRegionURLwithNative(String value) {
        calls.add("RegionURL=" + value);
    }

    @Implementation
    protected static void ntSetUploadURLwithNative(String value) {
        calls.add("UploadURL=" + value);
    }

    @Implementation
    protected static void ntSetRegionwithNative(int value) {
        // An int is recorded in decimal, for example 8080 passed to the port setter gives
        // "ServerPort=8080".
        calls.add("Region=" + value);
    }

    @Implementation
    protected static void ntSetProductwithNative(String value) {
        calls.add("Product=" + value);
    }

    @Implementation
    protected static void ntSetOswithNative(String value) {
        calls.add("Os=" + value);
    }

    @Implementation
    protected static void ntSetOsVersionwithNative(String value) {
        calls.add("OsVersion=" + value);
    }

    @Implementation
    protected static void ntSetMobileTypewithNative(String value) {
        calls.add("MobileType=" + value);
    }

    @Implementation
    protected static void ntSetNetworkTypewithNative(String value) {
        calls.add("NetworkType=" + value);
    }

    @Implementation
    protected static void ntSetStartTypewithNative(String value) {
        calls.add("StartType=" + value);
    }

    @Implementation
    protected static void ntSetUserNamewithNative(String value) {
        calls.add("UserName=" + value);
    }

    @Implementation
    protected static void ntSetUserIdwithNative(String value) {
        calls.add("UserId=" + value);
    }

    @Implementation
    protected static void ntSetDeviceIdwithNative(String value) {
        calls.add("DeviceId=" + value);
    }

    @Implementation
    protected static void ntSetChannelNamewithNative(String value) {
        calls.add("ChannelName=" + value);
    }

    @Implementation
    protected static void ntSetScenewithNative(int value) {
        calls.add("Scene=" + value);
    }

    @Implementation
    protected static void ntSetServerNamewithNative(String value) {
        calls.add("ServerName=" + value);
    }

    @Implementation
    protected static void ntSetServerIPwithNative(String value) {
        calls.add("ServerIP=" + value);
    }

    @Implementation
    protected static void ntSetServerPortwithNative(int value) {
        calls.add("ServerPort=" + value);
    }

    @Implementation
    protected static void ntSetServerListURLwithNative(String value) {
        calls.add("ServerListURL=" + value);
    }

    @Implementation
    protected static void ntSetPatchURLwithNative(String value) {
        calls.add("PatchURL=" + value);
    }

    @Implementation
    protected static void ntSetPatchListURLwithNative(String value) {
        calls.add("PatchListURL=" + value);
    }

    @Implementation
    protected static void ntSetChannelSDKInitialwithNative(boolean value) {
        // This is the last of the 30 single-value setters (LogOpen through ChannelSDKPayment),
        // which is the count the test names FIELDS.
        calls.add("ChannelSDKInitial=" + value);
    }

    @Implementation
    protected static void ntSetChannelSDKSignInwithNative(boolean value) {
        calls.add("ChannelSDKSignIn=" + value);
    }

    @Implementation
    protected static void ntSetChannelSDKPaymentwithNative(boolean value) {
        calls.add("ChannelSDKPayment=" + value);
    }
}
