/*
 * Bridges JSON string commands to a screen recorder (CCRecorder) and a video editing helper
 * (TrimVideo), and sends results back as JSON strings through extendFuncCall. extendFunc reads
 * methodId and saves the request in mMomentJsonObj. It then either calls the recorder directly on
 * the caller's thread or posts a message code to WorkerHandler, whose thread later reads
 * mMomentJsonObj to trim, merge, mix or inspect files. Starting a recording may first go through a
 * RECORD_AUDIO permission request, whose answer comes back as a requestPermission command.
 * Recorder and transcoding callbacks are turned into JSON events, and the transcoding ones are
 * posted to the main thread through CallbackMainHandler. init must run first, because it fills the
 * accepted method set and creates the recorder and the worker handler.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.netease.cc.screen_record.codec.CCRecorder;
import com.netease.cc.screen_record.codec.IRecordCallback;
import com.netease.cc.screen_record.codec.screencapture.ScreenCaptureService;
import com.netease.cc.videoedit.TrimVideo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IRecordCallback so the recorder's start, stop, error and event notifications arrive
 * here, and TrimVideoListener so transcoding completion, failure, progress and cancel arrive here.
 */
public class SdkCcMoment extends SdkBase implements IRecordCallback, TrimVideo.TrimVideoListener {
    private static final String TAG = "SdkCcMoment";
    /**
     * Returned by getSDKVersion; getUniSDKVersion appends "(1)" to it.
     */
    private static final String VER = "2.0.0.218";
    /**
     * Must match the channel field of a requestPermission command and is returned by getChannel;
     * no other command is checked against it.
     */
    private static final String CHANNEL = "cc_moment";

    /**
     * Not in sMethodSet: extendFunc handles it first, as the reply to the permission request made
     * while handling startRecord.
     */
    private static final String METHOD_REQUEST_PERMISSION = "requestPermission";
    private static final String METHOD_START_RECORD = "startRecord";
    private static final String METHOD_STOP_RECORD = "stopRecord";
    private static final String METHOD_RESUME_RECORD = "resumeRecord";
    private static final String METHOD_PAUSE_RECORD = "pauseRecord";
    /**
     * Lets the caller override the policy flag that init picks from the OS version.
     */
    private static final String METHOD_SET_POLICY = "setNewPermissionPolicyEnable";// android 14
    private static final String METHOD_TRIM_VIDEO = "trimVideo";
    private static final String METHOD_MERGE_VIDEO = "mergeVideo";
    private static final String METHOD_MERGE_VIDEO_AUDIO = "mergeVideoWithAudio";
    private static final String METHOD_IS_RECORDING = "isRecording";
    private static final String METHOD_INIT_GAME_VOICE = "initGameVoice";
    private static final String METHOD_UN_INIT_GAME_VOICE = "ccUnInitGameVoice";
    private static final String METHOD_PUSH_GAME_VOICE_DATA = "pushGameVoiceData";
    private static final String METHOD_ENABLE_DEBUG_VOICE = "enableDebugVoice";
    private static final String METHOD_SET_NOTIFICATION_BUILDER = "setNotificationBuilder";
    private static final String METHOD_MIX_AUDIO = "mixAudio";
    private static final String METHOD_CREATE_VIDEO_COVER = "createVideoCover";
    private static final String METHOD_SET_RECORD_CONTEXT = "setRecordContext";

    private static final String METHOD_TRANSCODE_VIDEO = "transcodeVideo";
    private static final String METHOD_SET_PROP_INT = "setCcPropInt";
    private static final String METHOD_TRIM_VIDEO_ENABLE_LOG = "ccTrimVideoEnableLog";
    private static final String METHOD_SET_PARAMETER = "setParameter";
    private static final String METHOD_ENABLE_AUDIO_PLAYBACK_CAPTURE = "enableAudioPlaybackCapture";

    private static final String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    /**
     * The modulo keeps the value within 0..65534; CODE_REQ_PERMISSION is one above it, and only
     * that code is acted on when a requestPermission reply arrives.
     */
    private static final int CODE_REQ_NEW_MANAGER = Math.abs(-635658054) % 65535;
    private static final int CODE_REQ_PERMISSION = CODE_REQ_NEW_MANAGER + 1;

    /**
     * Message.what values for WorkerHandler; handleMessage maps each one to a single task method.
     */
    private static final int CODE_TRIM = 1;
    private static final int CODE_MERGE_VIDEOS = 2;
    private static final int CODE_MERGE_VIDEO_AUDIO = 3;
    private static final int CODE_IS_RECORDING = 4;
    private static final int CODE_MIX_AUDIO = 5;
    private static final int CODE_CREATE_VIDEO_COVER = 6;

    /**
     * Last accepted command. Every method in sMethodSet overwrites it, and worker tasks and
     * startRecord read it when they run, not when they are posted. A newer command that arrives
     * before a queued task runs therefore replaces that task's input. Task methods also write
     * result keys into it and echo it back.
     */
    private JSONObject mMomentJsonObj;
    /**
     * Null when APPID is empty or SharedCCRecorder returns null; extendFunc then drops every
     * command in sMethodSet.
     */
    private CCRecorder mRecorder;
    /**
     * Created lazily by newTrimInstance, together with mMainHandler.
     */
    private TrimVideo mTrimVideo;
    /**
     * Runs trim, merge, mergeVa, getRecordingState, mixAudio and createVideoCover off the caller's
     * thread, one at a time in the order they were posted.
     */
    private Handler mWorkerHandler;
    /**
     * Main-looper handler for the transcoding callbacks; it exists only after newTrimInstance has
     * run.
     */
    private Handler mMainHandler;
    /**
     * Set by each transcodeVideo command from need_progress, falling back to needProgress, default
     * false; onTranscodeProgress drops updates while it is false.
     */
    private boolean needTranscodeProgress = false;

    /**
     * Static, so all instances share it; init fills it, and both extendFunc overloads reject any
     * methodId not in it by an exact, case-sensitive match.
     */
    private static final HashSet<String> sMethodSet = new HashSet<>();

    public SdkCcMoment(Context context) {
        super(context);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(OnFinishInitListener onFinishInitListener) {
        UniSdkUtils.d(TAG, "init...");
        // Registers each methodId that extendFunc accepts; a new command needs an entry here as
        // well as a branch in one of the extendFunc overloads.
        sMethodSet.add(METHOD_START_RECORD);
        sMethodSet.add(METHOD_STOP_RECORD);
        sMethodSet.add(METHOD_RESUME_RECORD);
        sMethodSet.add(METHOD_PAUSE_RECORD);
        sMethodSet.add(METHOD_SET_POLICY);
        sMethodSet.add(METHOD_TRIM_VIDEO);
        sMethodSet.add(METHOD_MERGE_VIDEO);
        sMethodSet.add(METHOD_MERGE_VIDEO_AUDIO);
        sMethodSet.add(METHOD_IS_RECORDING);
        sMethodSet.add(METHOD_INIT_GAME_VOICE);
        sMethodSet.add(METHOD_PUSH_GAME_VOICE_DATA);
        sMethodSet.add(METHOD_ENABLE_DEBUG_VOICE);
        sMethodSet.add(METHOD_SET_NOTIFICATION_BUILDER);
        sMethodSet.add(METHOD_MIX_AUDIO);
        sMethodSet.add(METHOD_CREATE_VIDEO_COVER);
        sMethodSet.add(METHOD_SET_RECORD_CONTEXT);
        sMethodSet.add(METHOD_TRANSCODE_VIDEO);
        sMethodSet.add(METHOD_SET_PARAMETER);
        sMethodSet.add(METHOD_SET_PROP_INT);
        sMethodSet.add(METHOD_UN_INIT_GAME_VOICE);
        sMethodSet.add(METHOD_TRIM_VIDEO_ENABLE_LOG);
        sMethodSet.add(METHOD_ENABLE_AUDIO_PLAYBACK_CAPTURE);
        // Without an APPID no recorder is created, and every later recorder command is refused.
        String appId = getPropStr("APPID");
        UniSdkUtils.d(TAG, "appId= " + appId);
        if (!TextUtils.isEmpty(appId)) {
            mRecorder = CCRecorder.SharedCCRecorder(appId);
        }
        if (null != mRecorder) {
            mRecorder.SetRecordCallBack(this);
            // On API 34 (UPSIDE_DOWN_CAKE) and later the policy flag is set false, and below it
            // true; setNewPermissionPolicyEnable can change it afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                CCRecorder.SetNewPermissionPolicyEnable(false);
                UniSdkUtils.i(TAG, "SetNewPermissionPolicyEnable false");
            } else {
                CCRecorder.SetNewPermissionPolicyEnable(true);
                UniSdkUtils.i(TAG, "SetNewPermissionPolicyEnable true");
            }
        } else {
            UniSdkUtils.w(TAG, "your devices is not support cc moment");
        }

        // The worker handler is created even when the recorder is null, and init reports finish
        // code 0 in both cases.
        mWorkerHandler = new WorkerHandler(HandlerThreadUtil.getWorkerThread().getLooper(), this);
        if (onFinishInitListener != null) {
            onFinishInitListener.finishInit(0);
        }
    }

    /**
     * Creates TrimVideo, registers this object as its listener and creates the main-thread
     * handler, but only on the first call. Every editing path calls it first, so mTrimVideo and
     * mMainHandler are non-null before they are used.
     */
    private void newTrimInstance() {
        if (mTrimVideo == null) {
            mTrimVideo = new TrimVideo();
            mTrimVideo.setListener(this);
            mMainHandler = new CallbackMainHandler(this);
        }
    }

    /**
     * There is no account flow: login stores fixed uid and session strings, sets LOGIN_STAT to 1
     * and reports success straight away.
     */
    @Override
    public void login() {
        setPropStr("UIN", "SdkCcMomentUid");
        setPropStr("SESSION", "SdkCcMomentSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public void openManager() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void upLoadUserInfo() {
    }

    /**
     * getLoginSession and getLoginUid return the stored values only after login; before that they
     * return "not_login" and an empty string.
     */
    @Override
    public String getLoginSession() {
        if (hasLogin()) return getPropStr("SESSION");
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        if (hasLogin()) return getPropStr("UIN");
        return "";
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
        // no order flow
    }

    /**
     * Forwards every activity result to the recorder; myCtx must be an Activity, or the cast
     * throws.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "sdkOnActivityResult..." + requestCode + "/" + resultCode);

        if (mRecorder != null) {
            mRecorder.onActivityResult((Activity) myCtx, requestCode, resultCode, data);
        }
    }

    @Override
    public void extendFunc(String data) {
        UniSdkUtils.i(TAG, "extendFunc: " + data);
        // Below API 21 (LOLLIPOP) every command is dropped and the caller gets no reply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UniSdkUtils.w(TAG, "only support devices in android 5 or above");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing methodId or channel reads as an empty string, which matches no branch
            // below.
            String method = jsonObject.optString("methodId");
            String channel = jsonObject.optString("channel");

            // Handles the reply to the permission request. Granting resumes startRecord with the
            // command saved earlier in mMomentJsonObj. Denial answers startRecord with result
            // false and the error "permission denied".
            if (CHANNEL.equals(channel) && METHOD_REQUEST_PERMISSION.equals(method)) {
                int requestCode = jsonObject.optInt("requestCode");
                if (CODE_REQ_PERMISSION == requestCode) {
                    boolean result = CcMtPermissionUtil.handleRequestResult(jsonObject);
                    if (result) {
                        startRecord();
                    } else {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.putOpt("channel", CHANNEL);
                        jsonObj.putOpt("methodId", METHOD_START_RECORD);
                        jsonObj.putOpt("result", false);
                        jsonObj.putOpt("error", "permission denied");
                        extendFuncCall(jsonObj.toString());
                    }
                }
                // A requestPermission command with any other request code is consumed with no
                // reply.
                return;
            } else if (sMethodSet.contains(method)) {
                if (mRecorder == null) {
                    UniSdkUtils.e(TAG, "null recorder.");
                    return;
                }
                mMomentJsonObj = jsonObject;

                boolean muteAudio = mMomentJsonObj.optBoolean("muteAudio", false);
                // needPermission defaults to true, but muteAudio forces it false. For example,
                // needPermission true and muteAudio true give false, so recording starts without
                // asking for the microphone.
                boolean needPermission =
                        mMomentJsonObj.optBoolean("needPermission", true) && !muteAudio;

                if (METHOD_START_RECORD.equalsIgnoreCase(method)) {
                    // The runtime check applies only on API 23 and up. If the permission is
                    // missing and needPermission is true, a request is sent and startRecord waits
                    // for the requestPermission reply handled above. If needPermission is false,
                    // recording starts anyway.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int result = ContextCompat.checkSelfPermission(myCtx, PERMISSION_RECORD_AUDIO);
                        if (result != PackageManager.PERMISSION_GRANTED
                                && needPermission) {
                            CcMtPermissionUtil.requestPermission(
                                    CHANNEL, myCtx, CODE_REQ_PERMISSION, new String[]{PERMISSION_RECORD_AUDIO});
                            return;
                        }
                    }

                    startRecord();
                } else if (METHOD_STOP_RECORD.equalsIgnoreCase(method)) {
                    stopRecord();
                } else if (METHOD_RESUME_RECORD.equalsIgnoreCase(method)
                        || METHOD_PAUSE_RECORD.equalsIgnoreCase(method)) {
                    boolean pause = false;
                    if (METHOD_PAUSE_RECORD.equalsIgnoreCase(method)) {
                        pause = true;
                    }
                    resumeOrPauseRecord(pause);
                } else if (METHOD_TRIM_VIDEO.equalsIgnoreCase(method)) {
                    // Editing tasks are queued to the worker thread and read mMomentJsonObj only
                    // when they run.
                    mWorkerHandler.sendEmptyMessage(CODE_TRIM);
                } else if (METHOD_MERGE_VIDEO.equalsIgnoreCase(method)) {
                    int flag = jsonObject.optInt("flag", 0);
                    // The merge flag travels in arg1 and defaults to 0.
                    Message.obtain(mWorkerHandler, CODE_MERGE_VIDEOS, flag, 0).sendToTarget();
                } else if (METHOD_MERGE_VIDEO_AUDIO.equalsIgnoreCase(method)) {
                    mWorkerHandler.sendEmptyMessage(CODE_MERGE_VIDEO_AUDIO);
                } else if (METHOD_IS_RECORDING.equalsIgnoreCase(method)) {
                    mWorkerHandler.sendEmptyMessage(CODE_IS_RECORDING);
                } else if (METHOD_INIT_GAME_VOICE.equalsIgnoreCase(method)) {
                    // Defaults are 44100 for the sample rate, 1 channel and 16 bits; the optional
                    // size and poll rate default to 0. The recorder's return value is echoed back
                    // as result in the same command JSON.
                    int audioSampleRate =  jsonObject.optInt("audioSampleRate",44100);
                    int channels =  jsonObject.optInt("channels", 1);
                    int bitsPerSample = jsonObject.optInt("bitsPerSample",16);
                    int optionalSize =  jsonObject.optInt("optionalSize");
                    int optionalAudioPollRateMs =  jsonObject.optInt("optionalAudioPollRateMs");
                    int result = mRecorder.initGameVoice(audioSampleRate,channels,bitsPerSample,optionalSize,optionalAudioPollRateMs);

                    try {
                        jsonObject.putOpt("result", result);
                        extendFuncCall(jsonObject.toString());
                    } catch (Exception e) {
                    }

                } else if (METHOD_ENABLE_DEBUG_VOICE.equalsIgnoreCase(method)) {
                    // Both pushPath and pollPath must be present, otherwise the command is ignored
                    // with no reply; enable defaults to true.
                    if (jsonObject.has("pushPath") && jsonObject.has("pollPath")) {
                        boolean enable = jsonObject.optBoolean("enable",true);
                        String pushPath = jsonObject.optString("pushPath");
                        String pollPath = jsonObject.optString("pollPath");
                        mRecorder.enableDebugVoice(enable, pushPath, pollPath);
                    }
                } else if (METHOD_PUSH_GAME_VOICE_DATA.equalsIgnoreCase(method)) {
                    // Voice bytes arrive as a JSON array of numbers, each cast to a byte, so 200
                    // becomes -56. size is passed separately and is not compared with the array
                    // length. An empty or non-array voiceData gets no reply.
                    if (jsonObject.has("voiceData") && jsonObject.has("size")) {
                        JSONArray voiceData = jsonObject.optJSONArray("voiceData");
                        if (voiceData != null && voiceData.length() > 0) {
                            byte[] bytes = new byte[voiceData.length()];
                            for (int i = 0; i != bytes.length; ++i) {
                                bytes[i] = (byte) voiceData.optInt(i);
                            }

                            int size = jsonObject.optInt("size");
                            jsonObject.put("result", mRecorder.pushGameVoiceData(bytes, size));
                            extendFuncCall(jsonObject.toString());
                        }
                    }
                } else if (METHOD_SET_POLICY.equalsIgnoreCase(method)) {
                    boolean enable = jsonObject.optBoolean("enable", true);
                    CCRecorder.SetNewPermissionPolicyEnable(enable);
                } else if (METHOD_MIX_AUDIO.equalsIgnoreCase(method)) {
                    mWorkerHandler.sendEmptyMessage(CODE_MIX_AUDIO);
                } else if (METHOD_CREATE_VIDEO_COVER.equalsIgnoreCase(method)) {
                    mWorkerHandler.sendEmptyMessage(CODE_CREATE_VIDEO_COVER);
                } else if (METHOD_TRANSCODE_VIDEO.equalsIgnoreCase(method)) {
                    // Set before transcoding starts, so progress callbacks from this run see the
                    // new value.
                    needTranscodeProgress = jsonObject.optBoolean(
                            "need_progress", jsonObject.optBoolean("needProgress"));
                    transcodeVideo(jsonObject);
                } else if (method.equalsIgnoreCase(METHOD_SET_PARAMETER)) {
                    // The JSON form passes null as the extra argument; the varargs overload passes
                    // the caller's objects instead.
                    int id = jsonObject.optInt("id");
                    mRecorder.setParameter(id, null);
                } else if (method.equals(METHOD_SET_PROP_INT)) {
                   String propName = jsonObject.optString("propName");
                   int propVal = jsonObject.optInt("propVal");
                   mRecorder.setPropInt(propName, propVal);
                } else if (method.equals(METHOD_UN_INIT_GAME_VOICE)) {
                    if (null != mRecorder) {
                        mRecorder.unInitGameVoice();
                    } else {
                        UniSdkUtils.e(TAG, "call " + METHOD_UN_INIT_GAME_VOICE + " failed, because mRecorder is null.");
                    }
                } else if (method.equals(METHOD_TRIM_VIDEO_ENABLE_LOG)) {
                    boolean enable = jsonObject.optBoolean("enable");
                    // enableLog may be the first editing call, so it creates the TrimVideo
                    // instance if needed.
                    newTrimInstance();
                    if (null != mTrimVideo) {
                        mTrimVideo.enableLog(enable);
                    } else {
                        UniSdkUtils.e(TAG, "call " + METHOD_TRIM_VIDEO_ENABLE_LOG + " failed, because mTrimVideo is null.");
                    }
                } else if (method.equals(METHOD_ENABLE_AUDIO_PLAYBACK_CAPTURE)) {
                    // result only says that the recorder existed and was called; it carries
                    // nothing back from enableAudioPlaybackCapture.
                    boolean result = false;
                    if (null != mRecorder) {
                        UniSdkUtils.d(TAG, "call " + METHOD_ENABLE_AUDIO_PLAYBACK_CAPTURE + " success");
                        result = true;
                        boolean enable = jsonObject.optBoolean("enable");
                        mRecorder.enableAudioPlaybackCapture(enable);
                    } else {
                        UniSdkUtils.e(TAG, "call " + METHOD_ENABLE_AUDIO_PLAYBACK_CAPTURE + " failed, because mRecorder is null.");
                    }

                    jsonObject.put("result", result);
                    extendFuncCall(jsonObject.toString());
                }
            } else {
                // Commands for other channels, or with unknown methods, get no reply.
                UniSdkUtils.i(TAG, "not for this");
            }
        } catch (Exception e) {
            // Any JSON or recorder exception is printed and swallowed, and the caller gets no
            // reply.
            e.printStackTrace();
        }
    }

    /**
     * Variant for commands that carry non-JSON objects. Only four methodIds use the extra args
     * here; other accepted methodIds do nothing. This overload has no channel check and no
     * requestPermission handling.
     */
    @Override
    public void extendFunc(String data, Object... args) {
        UniSdkUtils.i(TAG, "extendFunc: " + data + ", " + Arrays.toString(args));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UniSdkUtils.w(TAG, "only support devices in android 5 or above");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            String method = jsonObject.optString("methodId");

            if (sMethodSet.contains(method)) {
                if (mRecorder == null) {
                    UniSdkUtils.e(TAG, "null recorder.");
                    return;
                }

                if (METHOD_PUSH_GAME_VOICE_DATA.equalsIgnoreCase(method)) {
                    // byte[] extra data
                    if (args != null && args.length > 0) {
                        if (args.length == 1) {
                            // Raw byte form of pushGameVoiceData: args must hold exactly one byte
                            // array, and size defaults to its length. A non-array argument throws
                            // ClassCastException, which is caught below.
                            byte[] voiceData = (byte[]) args[0];
                            int size = jsonObject.optInt("size", voiceData.length);
                            jsonObject.put("result", mRecorder.pushGameVoiceData(voiceData, size));
                            extendFuncCall(jsonObject.toString());
                        } else {
                            UniSdkUtils.w(TAG, "call ntExtendFunc(json, byte[])");
                        }
                    }
                } else if (METHOD_SET_NOTIFICATION_BUILDER.equalsIgnoreCase(method)) {
                    // builder extra data
                    if (args != null && args.length > 0) {
                        if (args.length == 1 && (args[0] instanceof Notification.Builder)) {
                            final Notification.Builder builder = (Notification.Builder) args[0];
                            // The recorder's default builder is ignored, and the caller's builder
                            // is built each time Build is called.
                            CCRecorder.SetNotificationBuilder(new ScreenCaptureService.NotificationBuilder() {
                                @Override
                                public Notification Build(Context context, Notification.Builder defaultBuilder) {
                                    return builder.build();
                                }
                            });
                        } else {
                            UniSdkUtils.w(TAG, "call ntExtendFunc(json, android.app.Notification.Builder)");
                        }
                    }
                } else if (METHOD_SET_RECORD_CONTEXT.equalsIgnoreCase(method)) {
                    // Needs at least two args, which are passed on as the whole array with the
                    // fixed id 256.
                    if (args != null && 1 < args.length) {
                        mRecorder.setParameter(256, args);
                    }
                } else if (method.equalsIgnoreCase(METHOD_SET_PARAMETER)) {
                    if (args != null && 1 <= args.length) {
                        int id = jsonObject.optInt("id");
                        mRecorder.setParameter(id, args);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pause true pauses the recording and false resumes it; the boolean result is only logged, and
     * no reply is sent.
     */
    private void resumeOrPauseRecord(boolean pause) {
        if (mRecorder != null) {
            boolean result = mRecorder.pauseRecord(pause);
            UniSdkUtils.i(TAG, "pauseRecord(" + pause + "):" + result);
        }
    }

    /**
     * Only a zero return from stopRecord clears the shared MEDIA_PROJECTION_MANAGER_IN_USE
     * property, so a failed stop leaves it unchanged. No reply is sent from here.
     */
    private void stopRecord() {
        if (mRecorder != null) {
            int result = mRecorder.stopRecord();
            UniSdkUtils.i(TAG, "stop:" + result);

            boolean stopped = result == 0;

            if (stopped) {
                SdkMgr.getInst().setPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 0);
            }
        }
    }

    /**
     * Applies the saved command in mMomentJsonObj to the recorder in a fixed order, then starts
     * recording. The order is quality, watermark, crop region, LUT, cover and cache settings,
     * logging, key-frame interval, path and audio. Called directly, or after a granted permission
     * reply.
     */
    private void startRecord() {
        if (mMomentJsonObj == null) {
            UniSdkUtils.e(TAG, "null mMomentJsonObj");
            return;
        }

        if (mRecorder == null) {
            UniSdkUtils.e(TAG, "null recorder.");
            return;
        }
        try {
            // Refuses to start while the shared property equals 1, replying on the saved command
            // with result false.
            boolean isRecording =
                    (SdkMgr.getInst().getPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 0) == 1);
            if (isRecording) {
                UniSdkUtils.w(TAG, "media projection is in used.");
                mMomentJsonObj.putOpt("result", false);
                mMomentJsonObj.putOpt("error", "media projection is in used.");
                extendFuncCall(mMomentJsonObj.toString());
                return;
            }

            int quality = mMomentJsonObj.optInt("quality");
            int width = mMomentJsonObj.optInt("width");
            int height = mMomentJsonObj.optInt("height");
            int fps = mMomentJsonObj.optInt("fps");
            int vbr = mMomentJsonObj.optInt("vbr");
            boolean muteAudio = mMomentJsonObj.optBoolean("muteAudio", false);
            String path = mMomentJsonObj.optString("fileOutput");
            String coverPath = mMomentJsonObj.optString("coverPath");
            float coverScale = (float) mMomentJsonObj.optDouble("coverScale", 1);
            // coverScale defaults to 1; coverMode defaults to 0 for a coverPath ending in .png and
            // to 1 otherwise, including an empty path.
            int coverMode = mMomentJsonObj.optInt("coverMode",
                    coverPath.endsWith(".png") ? 0 : 1);

            boolean enableCcWaterMark = mMomentJsonObj.optBoolean("enableCCWaterMark");
            // Defaults to 0 when the key is absent, which matters for the cover and cache block
            // below.
            int cache_record_mode = mMomentJsonObj.optInt("cache_record_mode");

            // fileOutput takes precedence, and path is only the fallback key.
            if (TextUtils.isEmpty(path)) {
                path = mMomentJsonObj.optString("path");
            }

            // The value -255 marks the custom-parameter case, in which setQuality is skipped
            // further down.
            int qualityFromUni = -255;
            // Quality 0 or absent gives preset 1 and rewrites quality to 3 in the saved command.
            // Quality 1 uses width, height, vbr and fps, or preset 1 if any of them is not
            // positive. Any other value maps to quality - 2, and a negative result becomes 1: 4
            // gives 2, 2 gives 0, and -3 gives 1.
            if (quality == 0) {
                UniSdkUtils.w(TAG, "quality not set...");
                mMomentJsonObj.putOpt("quality", 3);
                qualityFromUni = 1;
            } else if (1 == quality) {
                UniSdkUtils.i(TAG, "customer params");
                if (width <= 0 || height <= 0 || vbr <= 0 || fps <= 0) {
                    UniSdkUtils.w(TAG, "customer params but no params set...");
                    qualityFromUni = 1;
                } else {
                    mRecorder.setWdith(width);
                    mRecorder.setHeight(height);
                    // A vbr of at most 2000 is multiplied by 1000, and larger values pass
                    // unchanged: 1500 becomes 1500000, while 4000000 stays 4000000.
                    if (vbr <= 2000) {
                        mRecorder.setBitrate(vbr * 1000);
                    } else {
                        mRecorder.setBitrate(vbr);
                    }
                    mRecorder.setFps(fps);
                }
            } else {
                qualityFromUni = quality - 2;
                if (qualityFromUni < 0) {
                    qualityFromUni = 1;
                }
            }
            // If there is still no path, it defaults to the external files dir plus the current
            // millis and .mp4, and is stored back as fileOutput in the saved command.
            if (TextUtils.isEmpty(path)) {
                UniSdkUtils.w(TAG, "path not set...");
                File file = new File(myCtx.getExternalFilesDir(null), System.currentTimeMillis() + ".mp4");
                path = file.getPath();
                mMomentJsonObj.putOpt("fileOutput", path);
            }

            // rec_ext missing, or not an object, turns the watermark off. If both image keys are
            // empty it is also off. Otherwise the assets image is tried, then the storage image,
            // and a load failure clears the external bitmap and turns the watermark off.
            if (mMomentJsonObj.has("rec_ext")) {
                try {
                    JSONObject recExt = mMomentJsonObj.optJSONObject("rec_ext");
                    if (recExt != null) {
                        if (TextUtils.isEmpty(recExt.optString("waterImageInAssets"))
                                && TextUtils.isEmpty(recExt.optString("waterImage"))) {
                            // 去掉 CC 水印
                            mRecorder.enabeDrawWaterMark(false);
                        } else if (recExt.has("waterImageInAssets")) {
                            // This branch is taken whenever the waterImageInAssets key exists,
                            // ahead of waterImage.
                            Bitmap bitmap = getImageFromAssetsFile(recExt.optString("waterImageInAssets"));
                            if (bitmap != null) {
                                // 本地 assets 水印图存在
                                UniSdkUtils.i(TAG, "assets water image loaded");
                                mRecorder.enabeDrawWaterMark(true);
                                int leftTopX = recExt.optInt("offsetLeftTopX", 0);
                                int leftTopY = recExt.optInt("offsetLeftTopY", 0);
                                int locationBase = recExt.optInt("locationBase", 0);
                                // All-zero offsets and base select the two-argument overload, and
                                // any non-zero value passes all three. waterImageWidth defaults to
                                // 200.
                                if (leftTopX == 0 && leftTopY == 0 && locationBase == 0) {
                                    mRecorder.setExternalWaterMarkBitmap(bitmap, recExt.optInt("waterImageWidth", 200));
                                } else {
                                    mRecorder.setExternalWaterMarkBitmap(bitmap, recExt.optInt("waterImageWidth", 200), leftTopX, leftTopY, locationBase);
                                }
                            } else {
                                // 本地 assets 水印图不存在，则取消外部水印
                                UniSdkUtils.e(TAG, "assets water image not exist or fail to load");
                                mRecorder.setExternalWaterMarkBitmap(null, 0);
                                mRecorder.enabeDrawWaterMark(false);
                            }
                        } else if (recExt.has("waterImage")) {
                            String imgPath = recExt.optString("waterImage");
                            Bitmap bitmap = null;
                            // decodeFile runs only for an existing path; a file that cannot be
                            // decoded also leaves bitmap null.
                            if (new File(imgPath).exists()) {
                                bitmap = BitmapFactory.decodeFile(imgPath);
                            }
                            if (bitmap != null) {
                                // 自定义水印图存在
                                UniSdkUtils.i(TAG, "water image from storage loaded");
                                mRecorder.enabeDrawWaterMark(true);
                                int leftTopX = recExt.optInt("offsetLeftTopX", 0);
                                int leftTopY = recExt.optInt("offsetLeftTopY", 0);
                                int locationBase = recExt.optInt("locationBase", 0);
                                if (leftTopX == 0 && leftTopY == 0 && locationBase == 0) {
                                    mRecorder.setExternalWaterMarkBitmap(bitmap, recExt.optInt("waterImageWidth", 200));
                                } else {
                                    mRecorder.setExternalWaterMarkBitmap(bitmap, recExt.optInt("waterImageWidth", 200), leftTopX, leftTopY, locationBase);
                                }
                            } else {
                                // 自定义外部水印图不存在
                                UniSdkUtils.e(TAG, "water image from storage not exist or fail to load");
                                mRecorder.setExternalWaterMarkBitmap(null, 0);
                                mRecorder.enabeDrawWaterMark(false);
                            }
                        } else {
                            mRecorder.setExternalWaterMark(recExt.toString());
                            mRecorder.enabeDrawWaterMark(true);
                        }
                    } else {
                        // rec_ext 不是对象，则去掉 CC 水印
                        mRecorder.enabeDrawWaterMark(false);
                    }
                } catch (Throwable throwable) {
                    // A failure while applying rec_ext is printed, and the rest of the recording
                    // setup continues.
                    throwable.printStackTrace();
                }
            } else {
                // 没有 rec_ext 时，去掉 CC 水印
                mRecorder.enabeDrawWaterMark(false);
            }
            // Independent of rec_ext: enableCCWaterMark defaults to false.
            mRecorder.enableDrawCCWaterMark(enableCcWaterMark);

            // Skipped when custom parameters were applied, because qualityFromUni is then -255.
            if (qualityFromUni >= 0) {
                mRecorder.setQuality(qualityFromUni);
            }

            // set crop region
            if (mMomentJsonObj.has("region") || mMomentJsonObj.has("cropRegion")) {
                JSONObject jsonObject = mMomentJsonObj.optJSONObject("region");
                if (jsonObject == null) {
                    jsonObject = mMomentJsonObj.optJSONObject("cropRegion");
                }
                if (jsonObject == null) {
                    UniSdkUtils.w(TAG, "invalid json object for region");
                    mRecorder.SetRecordRect(null);
                } else {
                    // Keys are x_ratio or x, y_ratio or y, w_ratio or width, and h_ratio or
                    // height, defaulting to the full frame 0, 0, 1, 1. The w and h values become
                    // the right and bottom edges: x 0.1 with width 0.8 gives RectF(0.1, y, 0.8,
                    // bottom). Only right < x, bottom < y, or an edge above 1 is rejected.
                    float x = (float) jsonObject.optDouble("x_ratio", jsonObject.optDouble("x", 0));
                    float y = (float) jsonObject.optDouble("y_ratio", jsonObject.optDouble("y", 0));
                    float right = (float) jsonObject.optDouble("w_ratio", jsonObject.optDouble("width", 1));
                    float bottom = (float) jsonObject.optDouble("h_ratio", jsonObject.optDouble("height", 1));
                    if (right < x || bottom < y || right > 1 || bottom > 1) {
                        UniSdkUtils.w(TAG, "invalid x/y/w/h for region");
                        mRecorder.SetRecordRect(null);
                    } else {
                        RectF rectF = new RectF(x, y, right, bottom);
                        mRecorder.SetRecordRect(rectF);
                    }
                }
            } else {
                // 不设置裁剪区时，尝试去掉裁剪区
                mRecorder.SetRecordRect(null);
            }

            // lutImage takes precedence over lut_image, and lutLevel over lut_level, with the
            // level defaulting to 10. An empty path, a missing file, a non-file or a zero-length
            // file disables the filter with setLut(null, 0).
            if (mMomentJsonObj.has("lutImage") || mMomentJsonObj.has("lut_image")) {
                String lutImagePath = mMomentJsonObj.optString("lutImage",mMomentJsonObj.optString("lut_image"));
                File f = new File(lutImagePath);
                int lutLevel = mMomentJsonObj.optInt("lutLevel",mMomentJsonObj.optInt("lut_level",10));
                boolean isLutImageInvalid = TextUtils.isEmpty(lutImagePath) || !f.exists() || !f.isFile() || f.length() <= 0 ;

                if (isLutImageInvalid) {
                    UniSdkUtils.w(TAG, "lutImage invalid, lut function disable");
                    mRecorder.setLut(null, 0);
                } else {
                    Bitmap lutImageBitmap = BitmapFactory.decodeFile(lutImagePath);
                    mRecorder.setLut(lutImageBitmap, lutLevel);
                }

            } else {
                //不设置滤镜参数时，尝试关闭滤镜
                mRecorder.setLut(null, 0);
            }

            // Because cache_record_mode defaults to 0, this block runs unless the caller sends a
            // negative mode and no coverPath. For example, no coverPath and no mode still sends
            // {"cache_record_mode":0}.
            if (!TextUtils.isEmpty(coverPath) || (cache_record_mode > -1)) {
                JSONObject settings = new JSONObject();

                if (!TextUtils.isEmpty(coverPath)) {
                    JSONObject cover_image = new JSONObject();
                    cover_image.putOpt("path", coverPath);
                    cover_image.putOpt("scale", coverScale);
                    cover_image.putOpt("mode", coverMode);

                    settings.putOpt("cover_image", cover_image);
                }

                if (-1 < cache_record_mode) {
                    settings.putOpt("cache_record_mode", cache_record_mode);
                }

                UniSdkUtils.i(TAG, "configRecorderSettings::::" + settings);

                mRecorder.configRecorderSettings(settings.toString());
            }
            
            // Logging is on exactly when logPath is non-empty; frameInterval defaults to 1.
            String logPath = mMomentJsonObj.optString("logPath");
            mRecorder.enableLog(!TextUtils.isEmpty(logPath), logPath);
            mRecorder.setIFrameInterval((float) mMomentJsonObj.optDouble("frameInterval", 1));
            mRecorder.setMoviePath(path);
            mRecorder.enableRecordAudio(!muteAudio);
            // myCtx must be an Activity; audio is recorded unless muteAudio is true.
            mRecorder.startRecord((Activity) myCtx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null if the asset cannot be opened or decoded, after printing the exception.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap bitmap = null;
        AssetManager am = myCtx.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Runs on a new thread for each call rather than on the worker handler, so it can run
     * alongside worker tasks. Results come back through the onTranscode callbacks, and
     * newTrimInstance runs first so that mMainHandler exists for them. A failure that throws is
     * only logged.
     */
    private void transcodeVideo(final JSONObject jsonObj) {
        newTrimInstance();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mTrimVideo.transcodeVideoByMediaCodec(jsonObj);
                } catch (Exception e) {
                    UniSdkUtils.e(TAG, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Reads fileInput, fileOutput, start and end from the saved command, then echoes the command
     * with the TrimVideo result, or -1 if trim threw.
     */
    private void trim() {
        newTrimInstance();

        String fileInput = mMomentJsonObj.optString("fileInput");
        String fileOutput = mMomentJsonObj.optString("fileOutput");
        int start = mMomentJsonObj.optInt("start");
        int end = mMomentJsonObj.optInt("end");

        // Values of 1000 or more are divided by 1000 with integer division, and smaller ones are
        // kept: 5500 becomes 5, while 999 stays 999.
        if (start >= 1000) {
            start = start / 1000;
        }
        if (end >= 1000) {
            end = end / 1000;
        }
        // end must lie after start
        if (end <= start) {
            // For example, start 5000 and end 3000 become 5 and 3, so end is raised to 6.
            end = start + 1;
        }

        int result = -1;
        try {
            result = mTrimVideo.trim(fileInput, fileOutput, start, end);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            mMomentJsonObj.putOpt("result", result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        extendFuncCall(mMomentJsonObj.toString());
    }

    /**
     * Merges fileInputs into fileOutput using the flag from msg.arg1. A missing or empty list
     * returns with no reply. If any input path does not exist, the merge is skipped and result
     * false is echoed.
     */
    private void merge(int flag) {
        newTrimInstance();

        JSONArray inputs = mMomentJsonObj.optJSONArray("fileInputs");
        if (inputs == null || inputs.length() == 0) {
            return;
        }

        ArrayList<String> files = new ArrayList<>(inputs.length());
        for (int i = 0; i != inputs.length(); ++i) {
            files.add(inputs.optString(i));
        }

        String fileOutput = mMomentJsonObj.optString("fileOutput");

        boolean allExists = true;
        for (String file : files) {
            if (!new File(file).exists()) {
                allExists = false;
                break;
            }
        }

        boolean success = false;
        if (allExists) {
            try {
                success = mTrimVideo.mergeVideoList(files, fileOutput, flag);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            UniSdkUtils.e(TAG, "input file(s) not exist.");
        }

        try {
            mMomentJsonObj.putOpt("result", success);
        } catch (Exception e) {
            e.printStackTrace();
        }

        extendFuncCall(mMomentJsonObj.toString());
    }

    /**
     * An empty videoInput, audioInput or fileOutput returns with no reply. Otherwise result is the
     * addaudio code, or -1 for a missing input or an exception. msg is added only when an input is
     * missing, since putOpt ignores a null value.
     */
    private void mergeVa() {
        newTrimInstance();

        String videoInput = mMomentJsonObj.optString("videoInput");
        String audioInput = mMomentJsonObj.optString("audioInput");
        String fileOutput = mMomentJsonObj.optString("fileOutput");

        String msg = null;
        if (TextUtils.isEmpty(videoInput) || TextUtils.isEmpty(audioInput) || TextUtils.isEmpty(fileOutput)) {
            UniSdkUtils.e(TAG, "invalid params.");
            return;
        }

        boolean allExists = new File(videoInput).exists() && new File(audioInput).exists();

        int result = -1;
        if (allExists) {
            try {
                result = mTrimVideo.addaudio(videoInput, audioInput, fileOutput);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            UniSdkUtils.e(TAG, "input files not exist");
            msg = "input files not exist";
        }

        try {
            mMomentJsonObj.putOpt("result", result);
            mMomentJsonObj.putOpt("msg", msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        extendFuncCall(mMomentJsonObj.toString());
    }

    /**
     * Parameters come from the nested param object or, if it is absent, from a copy of the whole
     * command without methodId. All eleven keys must exist, otherwise nothing is mixed and msg
     * lists the missing keys in array order: missing loop and end_time gives 'end_time,loop' not
     * found. The saved command is echoed back either way.
     */
    private void mixAudio() {
        newTrimInstance();

        try {
            JSONObject param;
            if (mMomentJsonObj.has("param")) {
                param = mMomentJsonObj.optJSONObject("param");
            } else {
                UniSdkUtils.w(TAG, "no param found, by pass the original json");
                // The copy goes through a string, so removing methodId leaves the saved command
                // that is echoed back unchanged.
                param = new JSONObject(mMomentJsonObj.toString());
                param.remove("methodId");
            }

            UniSdkUtils.i(TAG, "param for mixAudio: " + param);

            String[] params = new String[]{"video_path", "audio_path",
                    "save_path", "video_volume", "audio_volume",
                    "start_time", "end_time", "loop",
                    "is_volume_ratio", "video_volume_ratio", "audio_volume_ratio"};
            StringBuilder missing = new StringBuilder();
            boolean allExist = true;
            for (String p : params) {
                if (!param.has(p)) {
                    if (missing.length() > 0) {
                        missing.append(",");
                    }
                    missing.append(p);
                    allExist = false;
                }
            }


            if (allExist) {
                int ret = mTrimVideo.mixAudio(param);
                mMomentJsonObj.putOpt("result", ret);
            } else {
                String msg = "'" + missing.toString() + "' not found";
                mMomentJsonObj.putOpt("msg", msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        extendFuncCall(mMomentJsonObj.toString());
    }

    /**
     * Uses the same parameter sourcing and missing-key report as mixAudio, with four required
     * keys. The camelCase videoPath and imagePath are moved to the snake_case keys only when those
     * are absent. result is the boolean from getCover.
     */
    private void createVideoCover() {
        newTrimInstance();

        try {
            JSONObject param;
            if (mMomentJsonObj.has("param")) {
                param = mMomentJsonObj.optJSONObject("param");
            } else {
                UniSdkUtils.w(TAG, "no param found, by pass the original json");
                param = new JSONObject(mMomentJsonObj.toString());
                param.remove("methodId");
            }

            if (!param.has("video_path") && param.has("videoPath")) {
                // also accept the camelCase key
                param.putOpt("video_path", param.remove("videoPath"));
            }

            if (!param.has("image_path") && param.has("imagePath")) {
                // also accept the camelCase key
                param.putOpt("image_path", param.remove("imagePath"));
            }

            UniSdkUtils.i(TAG, "param for getCover: " + param);

            String[] params = new String[]{"video_path", "image_path", "scale", "mode"};
            StringBuilder missing = new StringBuilder();
            boolean allExist = true;
            for (String p : params) {
                if (!param.has(p)) {
                    if (missing.length() > 0) {
                        missing.append(",");
                    }
                    missing.append(p);
                    allExist = false;
                }
            }

            if (allExist) {
                boolean ret = mTrimVideo.getCover(param);
                mMomentJsonObj.putOpt("result", ret);
            } else {
                String msg = "'" + missing.toString() + "' not found";
                mMomentJsonObj.putOpt("msg", msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        extendFuncCall(mMomentJsonObj.toString());
    }

    /**
     * Replies with result and isRecording both set to the same value, which is false when there is
     * no recorder.
     */
    private void getRecordingState() {
        boolean recording = mRecorder != null && mRecorder.isRecording();
        UniSdkUtils.i(TAG, "isRecording: " + recording);

        try {
            mMomentJsonObj.putOpt("result", recording);
            mMomentJsonObj.putOpt("isRecording", recording);
        } catch (Exception e) {
            e.printStackTrace();
        }

        extendFuncCall(mMomentJsonObj.toString());
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion() + "(1)";
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    /**
     * Recorder callback, reported as a successful startRecord that carries none of the original
     * command's fields.
     */
    @Override
    public void onStart() {
        UniSdkUtils.i(TAG, "onStart");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", METHOD_START_RECORD);
            jsonObject.putOpt("result", true);
            extendFuncCall(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reported as a stopRecord event that carries only methodId.
     */
    @Override
    public void onStop() {
        UniSdkUtils.i(TAG, "onStop");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", METHOD_STOP_RECORD);
            extendFuncCall(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * stopRecord runs first, so a successful stop clears the in-use property before the error is
     * reported under methodId errorRecord with its code and message.
     */
    @Override
    public void onError(int errCode, String errMsg) {
        UniSdkUtils.e(TAG, "onError: " + errCode + ", " + errMsg);
        stopRecord();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "errorRecord");
            jsonObject.putOpt("result", false);
            jsonObject.putOpt("code", errCode);
            jsonObject.putOpt("error", errMsg);
            extendFuncCall(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the recorder's JSON through a string before adding methodId, which leaves the
     * recorder's object unchanged.
     */
    @Override
    public void onEvent(int event, JSONObject json) {
        UniSdkUtils.e(TAG, "onEvent: " + event + ", " + json);
        try {
            JSONObject jsonObject = new JSONObject(json.toString());
            jsonObject.putOpt("methodId", "onEvent");
            extendFuncCall(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This and the other transcoding callbacks post their JSON to mMainHandler, so extendFuncCall
     * runs on the main looper.
     */
    @Override
    public void onTranscodeCompleted(int code) {
        UniSdkUtils.i(TAG, "onTranscodeCompleted: " + code);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "onTranscodeCompleted");
            jsonObject.putOpt("code", code);
            Message.obtain(mMainHandler, 0, jsonObject.toString()).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTranscodeFailed(Throwable throwable) {
        UniSdkUtils.i(TAG, "onTranscodeFailed: " + throwable);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "onTranscodeFailed");
            jsonObject.putOpt("throwable", throwable);
            Message.obtain(mMainHandler, 0, jsonObject.toString()).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTranscodeProgress(double percentage) {
        UniSdkUtils.i(TAG, "onTranscodeProgress: " + percentage);
        // Progress is always logged, but forwarded only when the last transcodeVideo command asked
        // for it.
        if (!needTranscodeProgress) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "onTranscodeProgress");
            jsonObject.putOpt("progress", percentage);
            Message.obtain(mMainHandler, 0, jsonObject.toString()).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTranscodeCanceled() {
        UniSdkUtils.i(TAG, "onTranscodeCanceled");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "onTranscodeCanceled");
            Message.obtain(mMainHandler, 0, jsonObject.toString()).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the SDK weakly so that queued messages do not keep it reachable; if it has been
     * collected, the message is dropped with a log.
     */
    private static class WorkerHandler extends Handler {
        private final WeakReference<SdkCcMoment> mRef;

        WorkerHandler(Looper looper, SdkCcMoment ref) {
            super(looper);
            mRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkCcMoment me = mRef.get();
            if (me == null) {
                UniSdkUtils.e(TAG, "null ref.");
                return;
            }

            // Each code runs on this handler's looper, one at a time in the order posted; unknown
            // codes are ignored.
            switch (msg.what) {
                case CODE_TRIM:
                    me.trim();
                    break;
                case CODE_MERGE_VIDEOS:
                    me.merge(msg.arg1);
                    break;
                case CODE_MERGE_VIDEO_AUDIO:
                    me.mergeVa();
                    break;
                case CODE_IS_RECORDING:
                    me.getRecordingState();
                    break;
                case CODE_MIX_AUDIO:
                    me.mixAudio();
                    break;
                case CODE_CREATE_VIDEO_COVER:
                    me.createVideoCover();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Delivers a prepared JSON string to extendFuncCall on the main looper; msg.obj must be a
     * String.
     */
    private static class CallbackMainHandler extends Handler {
        private final WeakReference<SdkCcMoment> mRef;

        CallbackMainHandler(SdkCcMoment ref) {
            super(Looper.getMainLooper());
            this.mRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkCcMoment me = this.mRef.get();
            if (me == null) {
                UniSdkUtils.e(SdkCcMoment.TAG, "null ref.");
            } else {
                me.extendFuncCall((String) msg.obj);
            }
        }
    }
}
