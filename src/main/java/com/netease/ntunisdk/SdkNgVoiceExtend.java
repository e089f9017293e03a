/*
 * Bridges a game's JSON commands to a voice library and sends JSON replies back. extendFunc parses
 * each message, checks the optional channel, and dispatches on methodId to the NgVoiceManager
 * singleton held in mVoiceManager. Replies leave through backUserFuncCall, which wraps data in a
 * common envelope and calls extendFuncCall. Results that arrive later come through the inner
 * Callback, through this class's own TextToSpeechServerCallback and AudioSendCallback methods, or
 * through anonymous callbacks. ngVoiceInit and ngVoiceSetProp write static NgVoiceSettings fields
 * that later recording and translation calls read. Permission requests go out to another channel,
 * and the answer comes back as a separate requestPermission message.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.unisdk.ngvoice2.AudioSendToSocialMesh;
import com.netease.unisdk.ngvoice2.NgVoiceCallback;
import com.netease.unisdk.ngvoice2.NgVoiceManager;
import com.netease.unisdk.ngvoice2.NgVoiceSettings;
import com.netease.unisdk.ngvoice2.SpeechToTextCallback;
import com.netease.unisdk.ngvoice2.TextToSpeechCallback;
import com.netease.unisdk.ngvoice2.TextToSpeechServerCallback;
import com.netease.unisdk.ngvoice2.log.L;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class implements both callback interfaces so that extendFunc can pass this to
 * textToSpeechServer and to the real-time translate calls; their results land in onResult,
 * onTranslateText, onVoiceFinish and onDisConnect below.
 */
public class SdkNgVoiceExtend extends SdkBase implements TextToSpeechServerCallback, AudioSendToSocialMesh.AudioSendCallback {

    private static final String TAG = "NGV#SdkNgVoiceExtend";

    /**
     * Stays null until init or ngVoiceInit runs. Most extendFunc branches use it without a null
     * check, so a command sent before either one throws NullPointerException. The outer catch
     * turns that into a generic failure reply with respCode 10000.
     */
    private NgVoiceManager mVoiceManager;

    /**
     * Both properties are written into the base-class property store when the object is built, so
     * they already hold 1 before init is called.
     */
    public SdkNgVoiceExtend(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    /**
     * Reports the server text-to-voice conversion started by ntTextToVoice as onTextToVoiceFinish.
     * Only result 0 counts as success, and the same result value goes into both the data's
     * errorCode and the envelope's errorCode. msg is written under both errMsg and errorMsg so
     * callers can read either spelling.
     */
    @Override
    public void onResult(int result, String msg, String localPath) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("success", result == 0);
            jsonObject.put("errorCode", result);
            jsonObject.put("errMsg", msg);
            jsonObject.put("errorMsg", msg);
            jsonObject.put("voiceFilePath", localPath);
            backUserFuncCall("onTextToVoiceFinish", jsonObject, 0, "success", result, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates the manager and attaches a new Callback, then reports success through finishInit(0).
     * The init reply is always 0, whether or not the Bluetooth monitor was started.
     */
    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init");
        L.setDebug(UniSdkUtils.isDebug);
        mVoiceManager = NgVoiceManager.getInstance(myCtx);
        // Without this callback, recording, upload, download, translation and playback results
        // would have nowhere to go.
        mVoiceManager.setCallback(new Callback());
        // targetSdk>=34 时需已获得蓝牙连接权限才初始化蓝牙监听
        if (myCtx.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            || mVoiceManager.hasPermissions(Manifest.permission.BLUETOOTH_CONNECT)) {
            UniSdkUtils.d(TAG, "BluetoothMonitor init ");
            mVoiceManager.initBluetoothMonitor(myCtx);
        }
        // The listener is used without a null check, so a null listener throws here after the
        // manager is already set up.
        listener.finishInit(0);
    }

    /*
     * 3. Auxiliary callbacks, required to implement
     * Method to bet called in activity's onActivityResult.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results can arrive before init has run; the null check keeps them from
        // throwing.
        if(mVoiceManager != null){
            mVoiceManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void doSepcialConfigVal(JSONObject jsonObject) {
        // Hands the SERVER_PATH key to the base-class doConfigVal. ngVoiceInit later reads
        // getPropStr("SERVER_PATH") as the last fallback for the service url.
        doConfigVal(jsonObject, "SERVER_PATH");
    }

    /**
     * 按 methodId 分发扩展调用，出现异常时回调错误信息
     */
    @Override
    public void extendFunc(String message) {
        UniSdkUtils.d(TAG, "extendFunc: " + message);
        // Starts as an empty string so the outer catch can still name a method. If the message is
        // not valid JSON, the error reply goes out with an empty methodId.
        String methodId = "";
        try {
            JSONObject jsonObject = new JSONObject(message);
            // 1. 方法ID，必填，需要跟调用方商定
            methodId = jsonObject.optString("methodId");
            // 2. 渠道，若有传入，需校验渠道合法性
            String channel = jsonObject.optString("channel");
            // A message that names a different channel is dropped with no reply. The comparison
            // ignores case, so "NGVOICE_EXTEND" passes, and a message with no channel passes too.
            if (!TextUtils.isEmpty(channel) && !(getChannel().equalsIgnoreCase(channel))) {
                return;
            }
            if ("ntStartRecord".equals(methodId)) {
                  /*
                  开始录音，参数：
                  1、voiceFileName:声音保存路径
                  2、enableDecibelCallback:是否开启上报音量大小回调 0:不开启 1:开启
                  3、decibelCallbackInterval:上报音量大小间隔，最小为1
                  4、bitRate:录音码率，为空时使用NgVoiceSettings.bit_rate
                  5、samplingRate:采样率，为空时使用NgVoiceSettings.sampling_rate
                  6、useAmrwb:是否使用AMRWB
                  7、recordFormat:录音格式，为空时使用默认录音接口
                  8、banBluetooth:为1时禁用蓝牙
                  */
                String voiceFileName = jsonObject.optString("voiceFileName");
                String enableDecibelCallback = jsonObject.optString("enableDecibelCallback");
                String decibelCallbackInterval = jsonObject.optString("decibelCallbackInterval");
                String bitRateString = jsonObject.optString("bitRate");
                String samplingRateString = jsonObject.optString("samplingRate");
                String useAmrwbString =  jsonObject.optString("useAmrwb");
                String recordFormatString =  jsonObject.optString("recordFormat");
                String banBluetoothString = jsonObject.optString("banBluetooth");
                // Defaults used when a field is missing: decibel callbacks off, interval 1, no
                // AMR-WB and no Bluetooth ban. bitRate and samplingRate start at 0 and are filled
                // from NgVoiceSettings below only when their fields are empty.
                boolean banBluetooth = false;
                int enableDecibel = 0;
                int interval = 1;
                int bitRate = 0;
                int samplingRate = 0;
                int useAmrwb = 0;
                int recordFormat = 0;
                // A non-numeric value stops parsing at that field, and every field after it keeps
                // its default. Example: bitRate "abc" leaves bitRate at 0, not at the settings
                // value. samplingRate and useAmrwb also stay 0, and banBluetooth stays false even
                // if "1" was sent.
                try {
                    if (!TextUtils.isEmpty(enableDecibelCallback)) {
                        enableDecibel = Integer.parseInt(enableDecibelCallback);
                    }
                    if (!TextUtils.isEmpty(decibelCallbackInterval)) {
                        interval = Integer.parseInt(decibelCallbackInterval);
                        // Values below 1 are raised to 1, so an interval of "0" or "-5" becomes 1.
                        if (interval < 1) interval = 1;
                    }
                    if(!TextUtils.isEmpty(bitRateString)){
                        bitRate = Integer.parseInt(bitRateString);
                    }else{
                        bitRate = NgVoiceSettings.bit_rate;
                    }
                    if(!TextUtils.isEmpty(samplingRateString)){
                        samplingRate = Integer.parseInt(samplingRateString);
                    }else{
                        samplingRate = NgVoiceSettings.sampling_rate;
                    }
                    if(!TextUtils.isEmpty(useAmrwbString)){
                        useAmrwb = Integer.parseInt(useAmrwbString);
                    }
                    if("1".equals(banBluetoothString)){
                        banBluetooth = true;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // With no recordFormat, the short overload runs, and the parsed bitRate,
                // samplingRate and useAmrwb are not passed at all.
                if (TextUtils.isEmpty(recordFormatString)) {
                    mVoiceManager.ntStartRecord(voiceFileName, enableDecibel, interval, banBluetooth);
                } else {
                    // This parse is outside the inner try. A non-numeric recordFormat reaches the
                    // outer catch, so no recording starts and an error reply with respCode 10000
                    // is sent.
                    recordFormat = Integer.parseInt(recordFormatString);
                    mVoiceManager.ntStartRecord(voiceFileName, enableDecibel, interval, recordFormat, useAmrwb, bitRate, samplingRate, banBluetooth);
                }
            } else if ("ntStopRecord".equals(methodId)) {
                mVoiceManager.ntStopRecord();
            } else if ("ntCancelRecord".equals(methodId)) {
                  /*
                  需调用提供的接口：
                  取消录音，参数： 无
                  */
                mVoiceManager.ntCancelRecord();
            } else if ("ntUploadVoiceFile".equals(methodId)) {
               /*
               上传语音文件，参数：
              filePath:录制的音频文件路径
              filepickerUrl
              filepickeToken
              fpFileUrl
              fpFileFormat
              */
                String voiceFilePath = jsonObject.optString("filePath");
                String filepickerUrl = jsonObject.optString("filepickerUrl");
                String filepickeToken = jsonObject.optString("filepickeToken");
                String fpFileUrl = jsonObject.optString("fpFileUrl");
                String fpFileFormat = jsonObject.optString("fpFileFormat");
                // optString returns "" for absent keys, so missing upload fields reach the manager
                // as empty strings, not null. The token key is spelled filepickeToken and must be
                // sent with that exact spelling.
                mVoiceManager.ntUploadVoiceFile(voiceFilePath, filepickerUrl, filepickeToken, fpFileUrl, fpFileFormat);
            } else if ("ntDownloadVoiceFile".equals(methodId)) {
              /*
              需调用提供的接口：
              1、key:上传后返回的语音文件key
              2、voiceFileName:语音文件路径名,格式为文件夹路径+文件名
              */
                String key = jsonObject.optString("key");
                String voiceFileName = jsonObject.optString("voiceFileName");
                mVoiceManager.ntDownloadVoiceFile(key, voiceFileName);
            } else if ("ntGetTranslation".equals(methodId)) {
               /*
               需调用提供的接口：
              1、key:上传后返回的语音文件key
              */
                String key = jsonObject.optString("key");
                mVoiceManager.ntGetTranslation(key);
            } else if ("ntStartPlayback".equals(methodId)) {
              /*
              需调用提供的接口：
              1、localPath:语音文件地址
              2、seekTo：播放目标位置
              */
                String localPath = jsonObject.optString("voiceFilePath");
                int seekTo = jsonObject.optInt("seekTo");
                mVoiceManager.ntStartPlayback(localPath, seekTo);
            } else if ("ntStopPlayback".equals(methodId)) {
                /*
              需调用提供的接口：
              1、localPath:语音文件地址
              */
                String localPath = jsonObject.optString("voiceFilePath");
                mVoiceManager.ntStopPlayback(localPath);
            } else if ("ntPausePlayback".equals(methodId)) {
               /*
              需调用提供的接口：
              1、localPath:语音文件地址
              */
                String localPath = jsonObject.optString("voiceFilePath");
                mVoiceManager.ntPausePlayback(localPath);
            } else if ("ntResumePlayback".equals(methodId)) {
               /*
              需调用提供的接口：
              1、localPath:语音文件地址
              */
                String localPath = jsonObject.optString("voiceFilePath");
                mVoiceManager.ntResumePlayback(localPath);
            } else if ("ntClearVoiceCache".equals(methodId)) {
               /*
                清理语音缓存：
               1、time:传给清理接口的时间参数
               */
                long time = jsonObject.optLong("time");
                mVoiceManager.ntClearVoiceCache(time);
            } else if ("ntSetPlaybackVolume".equals(methodId)) {
              /*
               需调用提供的接口：
              1、volume:音量百分比
              */
                String localPath = jsonObject.optString("voiceFilePath");
                int volume = jsonObject.optInt("volume");
                // Turns a percentage into a fraction by dividing by 100, so 50 becomes 0.5. No
                // clamping is done here, so 150 is passed on as 1.5.
                mVoiceManager.ntSetVolume(localPath, volume / (float) 100);
            } else if ("ntSetSeekTo".equals(methodId)) {
              /*
               需调用提供的接口：
              1、seekTo:播放目标位置
              */
                String localPath = jsonObject.optString("voiceFilePath");
                int seekTo = jsonObject.optInt("seekTo");
                mVoiceManager.ntSeekTo(localPath, seekTo);
            } else if ("ntGetVoiceAmplitude".equals(methodId)) {
              /*
               录音中，获取当前音波振幅，commJsonObj.put("result", float);
              */
                try {
                    // The amplitude is answered at once rather than through a callback. The
                    // envelope is built inline with the same keys as backUserFuncCall, but
                    // "result" holds a bare float instead of an object. Any exception here is only
                    // printed, and no reply is sent.
                    float voiceAmplitude = mVoiceManager.ntGetVoiceAmplitude();
                    JSONObject commJsonObj = new JSONObject();
                    commJsonObj.put("methodId", methodId);
                    commJsonObj.put("channel", getChannel());
                    commJsonObj.put("respCode", 0);
                    commJsonObj.put("respMsg", "success");
                    commJsonObj.put("errorCode", 0);
                    commJsonObj.put("errMsg", "");
                    commJsonObj.put("errorMsg", "");
                    commJsonObj.put("result", voiceAmplitude);
                    extendFuncCall(commJsonObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("hasPermissions".equals(methodId)) {
               /*
               判断是否已有权限，未传permissionName时判断录音权限
              */
                String permissionName = jsonObject.optString("permissionName");
                boolean isCan = true;
                if (!TextUtils.isEmpty(permissionName)) {
                    isCan = mVoiceManager.hasPermissions(permissionName);
                } else {
                    // With no permissionName given, the check falls back to RECORD_AUDIO.
                    isCan = mVoiceManager.hasPermissions(Manifest.permission.RECORD_AUDIO);
                }
                JSONObject data = new JSONObject();
                try {
                    data.put("success", isCan);
                    // The envelope always carries code 0. The actual permission state is only in
                    // the data's success flag.
                    backUserFuncCall("hasPermissions", data, 0, "success", 0, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("requestPermissions".equals(methodId)) {
               /*
              需调用提供的接口：
              触发拿取权限，参数： 无
              */
                // 判断是否需要修改ENABLE_UNISDK_PERMISSION_TIPS参数值
                String enableUnisdkPermissionTips = SdkMgr.getInst().getPropStr("ENABLE_UNISDK_PERMISSION_TIPS");
                // The flag is only ever set to 1 here. A value other than "1" leaves an earlier 1
                // in place.
                if ("1".equals(enableUnisdkPermissionTips)) {
                    NgVoiceSettings.ENABLE_UNISDK_PERMISSION_TIPS = 1;
                }
                // 发送消息到组件申请权限
                sendToRequestPermissions();
            } else if ("requestPermission".equals(methodId) && getChannel().equals(channel)) {
              /*
              权限组件返回的申请结果
              */
                String ret = jsonObject.optString("result", "");
                // targetSdk<34 录音权限，只按照老版本逻辑处理
                if (myCtx.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Below targetSdk 34, only RECORD_AUDIO was requested, so ret "0" alone means
                    // granted. This path replies under the name onRequestPermissions, while the
                    // path below uses onRequestPermission.
                    boolean success = "0".equals(ret);
                    int errorCode = success ? 0 : -1;
                    String errorMsg = success ? "" : "\u8bf7\u6c42\u6743\u9650\u5931\u8d25";
                    backFuncCall("onRequestPermissions", success, 0, "success", errorCode, errorMsg);
                    return;
                }
                // targetSdk>=34 根据返回结果处理，录音权限是必要的，蓝牙权限失败只打日志，继续按照以前的逻辑执行
                try {
                    // ret holds one code per requested permission, in the order
                    // sendToRequestPermissions used: RECORD_AUDIO first, then BLUETOOTH_CONNECT.
                    // Example: "0,1" reports success without starting the Bluetooth monitor, and
                    // "1,0" reports failure. A lone "0" makes rets[1] throw, and the catch reports
                    // failure even though recording was granted.
                    String[]rets = ret.split(",");
                    if("0".equals(rets[0])) {
                        if("0".equals(rets[1])) {
                            UniSdkUtils.d(TAG, "BluetoothMonitor init ");
                            mVoiceManager.initBluetoothMonitor(myCtx);
                        }else{
                            UniSdkUtils.d(TAG, "BluetoothMonitor init fail");
                        }
                        backFuncCall("onRequestPermission", true, 0, "success", 0, "");
                    } else {
                        backFuncCall("onRequestPermission", false, 0, "success", -1, "\u8bf7\u6c42\u6743\u9650\u5931\u8d25");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    backFuncCall("onRequestPermission", false, 0, "success", -1, "\u8bf7\u6c42\u6743\u9650\u5931\u8d25");
                }
            } else if ("ngVoiceInit".equals(methodId)) {
                /*
              初始化语音服务，参数如下：
              url:服务地址，为空时依次取参数SERVER_PATH和配置SERVER_PATH
              useragent:为空时取配置USER_AGENT
              uid:uid
              */
                if (mVoiceManager == null) {
                    mVoiceManager = NgVoiceManager.getInstance(myCtx);
                    mVoiceManager.setCallback(new Callback());
                }
                String url = jsonObject.optString("url");
                String useragent = jsonObject.optString("useragent");
                String uid = jsonObject.optString("uid");

                // The url is taken in order from the message's "url", then the message's
                // "SERVER_PATH", then the SERVER_PATH property.
                if (TextUtils.isEmpty(url)) {
                    url = jsonObject.optString("SERVER_PATH");
                }
                if (TextUtils.isEmpty(url)) {
                    url = getPropStr("SERVER_PATH");
                }
                // This logs the property value, not the url that was chosen; the chosen url is
                // logged a few lines below.
                UniSdkUtils.d(TAG, "SERVER_PATH:" + getPropStr("SERVER_PATH"));

                if (TextUtils.isEmpty(useragent)) {
                    useragent = getPropStr("USER_AGENT");
                }

                UniSdkUtils.d(TAG, "NgVoiceSettings.url:" + url);
                // These static fields are shared by every later call. Unlike ngVoiceSetProp, these
                // three are written even when empty, so an empty uid clears an earlier one.
                NgVoiceSettings.url = url;
                NgVoiceSettings.useragent = useragent;
                NgVoiceSettings.uid = uid;
                UniSdkUtils.d(TAG, "NgVoiceSettings.finish init:" + NgVoiceSettings.settingToString());
                // Always reports success; nothing here checks whether the url is empty.
                backFuncCall("ngVoiceInit", true, 0, "success", 0, "");
            } else if ("ngVoiceSetProp".equals(methodId)) {
              /*
              设置语音服务相关参数，非空时才覆盖，参数如下：
              USERINFO_UID
              SERVER_HOST
              SERVER_PATH
              SERVER_TOUSER
              KEEP_TYPE
              USER_AGENT
              LANGUAGE
              LOCAL_PATH:语音文件保存路径
              RECORD_FORMAT
              BIT_RATE
              SAMPLING_RATE
              USE_AMRWB
              USE_FILEPICKER:为1时使用filepicker
              MAX_DURATION:最大录音时长，单位秒
              MIN_DURATION:最小录音时长，单位秒
              WS_ADDRESS_URL:WebSocket 连接地址(实时翻译模块)
              GAME_ID
              APP_ID
              SUPPORT_MULTI_PLAY:为1时支持多次播放
              */
                String uid = jsonObject.optString("USERINFO_UID");
                String host = jsonObject.optString("SERVER_HOST");
                String path = jsonObject.optString("SERVER_PATH");
                String touser = jsonObject.optString("SERVER_TOUSER");
                String keepType = jsonObject.optString("KEEP_TYPE");
                String userAgent = jsonObject.optString("USER_AGENT");
                String lang = jsonObject.optString("LANGUAGE");
                String localPath = jsonObject.optString("LOCAL_PATH");
                String recordFormat = jsonObject.optString("RECORD_FORMAT");
                String bitRate = jsonObject.optString("BIT_RATE");
                String samplingRate = jsonObject.optString("SAMPLING_RATE");
                String useAmrwb = jsonObject.optString("USE_AMRWB");
                String useFilePicker = jsonObject.optString("USE_FILEPICKER");
                String websocketUrl = jsonObject.optString("WS_ADDRESS_URL");
                String gameId = jsonObject.optString("GAME_ID");
                String appId = jsonObject.optString("APP_ID");
                // Any non-empty value other than "1" turns the file picker off, while an empty
                // value leaves the setting as it was.
                if (!TextUtils.isEmpty(useFilePicker)) {
                    NgVoiceSettings.use_filePack = "1".equals(useFilePicker);
                }
                if (!TextUtils.isEmpty(uid)) {
                    NgVoiceSettings.uid = uid;
                }

                // has() lets an explicit value through even if it is not numeric. Seconds are
                // multiplied by 1000 and truncated, so 1.5 becomes 1500. A non-numeric value gives
                // NaN from optDouble, and NaN cast to int is 0.
                if (jsonObject.has("MAX_DURATION")) {
                    // 单位是毫秒
                    NgVoiceSettings.maxDuration = (int) (1000 * jsonObject.optDouble("MAX_DURATION"));
                }
                if (jsonObject.has("MIN_DURATION")) {
                    // 单位是毫秒
                    NgVoiceSettings.minDuration = (int) (1000 * jsonObject.optDouble("MIN_DURATION"));
                }
                if (!TextUtils.isEmpty(host)) {
                    NgVoiceSettings.host = host;
                }
                if (!TextUtils.isEmpty(touser)) {
                    NgVoiceSettings.tousers = touser;
                }
                if (!TextUtils.isEmpty(keepType)) {
                    NgVoiceSettings.keep_type = keepType;
                }
                if (!TextUtils.isEmpty(path)) {
                    NgVoiceSettings.url = path;
                }
                if (!TextUtils.isEmpty(userAgent)) {
                    NgVoiceSettings.useragent = userAgent;
                }
                if (!TextUtils.isEmpty(lang)) {
                    NgVoiceSettings.lang = lang;
                }
                if (!TextUtils.isEmpty(localPath)) {
                    NgVoiceSettings.local_path = localPath;
                }
                if (!TextUtils.isEmpty(recordFormat)) {
                    // A non-numeric value throws to the outer catch. Settings applied above stay
                    // changed, the ones below are skipped, and no ngVoiceSetProp success reply is
                    // sent. Example: BIT_RATE "x" keeps the new host and path, but SAMPLING_RATE,
                    // GAME_ID and later fields are not applied.
                    NgVoiceSettings.record_format = Integer.parseInt(recordFormat);
                }

                if(!TextUtils.isEmpty(bitRate)){
                    NgVoiceSettings.bit_rate = Integer.parseInt(bitRate);
                }
                if(!TextUtils.isEmpty(samplingRate)){
                    NgVoiceSettings.sampling_rate = Integer.parseInt(samplingRate);
                }

                if (!TextUtils.isEmpty(useAmrwb)) {
                    NgVoiceSettings.use_AMRWB = Integer.parseInt(useAmrwb);
                }
                String supportMultiPlay = jsonObject.optString("SUPPORT_MULTI_PLAY");
                // This only turns multi-play on. Nothing in this class sets it back to false.
                if ("1".equals(supportMultiPlay)) {
                    // 支持多次播放音频
                    NgVoiceSettings.supportMultiPlay = true;
                }
                if (!TextUtils.isEmpty(websocketUrl)) {
                    NgVoiceSettings.social_mesh_url = websocketUrl;
                }
                if (!TextUtils.isEmpty(gameId)) {
                    NgVoiceSettings.game_id = gameId;
                }
                if (!TextUtils.isEmpty(appId)) {
                    NgVoiceSettings.app_id = appId;
                }
                UniSdkUtils.d(TAG, "NgVoiceSettings.finish setting:" + NgVoiceSettings.settingToString());
                backFuncCall("ngVoiceSetProp", true, 0, "success", 0, "");
            } else if ("textToSpeechAvailable".equals(methodId)) {
              /*
              需调用提供的接口：
              判断汉字转换语音服务是否可用
              */
                boolean available = mVoiceManager.textToSpeechAvailable();
                backFuncCall("textToSpeechAvailable", available, 0, "success", 0, "");
            } else if ("speechToTextAvailable".equals(methodId)) {
                /*
                需调用提供的接口：
                判断语音转换汉字服务是否可用
                */
                boolean available = mVoiceManager.speechToTextAvailable();
                backFuncCall("speechToTextAvailable", available, 0, "success", 0, "");
            } else if ("textToSpeech".equals(methodId)) {
                /*
                需调用提供的接口：
                利用语音引擎转换文字, 参数string text 要转换的文字
                needGenerateVoiceFile 为1时生成语音文件
                */
                String text = jsonObject.optString("text");
                // Only exactly 1 asks for a voice file. A missing value or any other number gives
                // false.
                int needGenerateVoiceFile = jsonObject.optInt("needGenerateVoiceFile");
                boolean need = false;
                if (needGenerateVoiceFile == 1) {
                    need = true;
                }
                // The reply always reports success and carries the path the library passes back.
                mVoiceManager.textToSpeech(text, need, new TextToSpeechCallback() {
                    @Override
                    public void onResult(String localPath) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("success", true);
                            data.put("voiceFile", localPath);
                            backUserFuncCall("textToSpeech", data, 0, "success", 0, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if ("speechToText".equals(methodId)) {
                /*
                需调用提供的接口：
                录制语音，并将其转换为汉字
                */
                mVoiceManager.speechToText(new SpeechToTextCallback() {
                    @Override
                    public void onResult(List<String> texts) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("success", true);
                            data.put("texts", getSpeechToText(texts));
                            backUserFuncCall("speechToText", data, 0, "success", 0, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if ("setSpeechToTextLanguage".equals(methodId)) {
             /*
              需调用提供的接口：设置语言种类
              参数如下：
              lan:语言
              */
                String lan = jsonObject.optString("lan");
                // The reply is success no matter what the library did with the language value.
                mVoiceManager.setSpeechToTextLanguage(lan);
                backFuncCall("setSpeechToTextLanguage", true, 0, "success", 0, "");

            } else if ("clear".equals(methodId)) {
             /*
              退出游戏，清理及销毁目的，参数： 无
              */
                NgVoiceManager.clear();
                JSONObject data = new JSONObject();
                try {
                    data.put("success", true);
                    // Unlike the other replies, errMsg here is "success" instead of an empty
                    // string.
                    backUserFuncCall("clear", data, 0, "success", 0, "success");
                } catch (Exception e) {
                }
            } else if ("ntTextToVoice".equals(methodId)) {
              /*
              需调用提供的接口：通过服务器接口将文本生成语音并回调到接入方
              text:要转换文本
              language:音色
              voiceFileName:转换结束后语音文件保存在本地的地址
              */
                String text = jsonObject.optString("text");
                String language = jsonObject.optString("language");
                String voiceFileName = jsonObject.optString("voiceFileName");

                // Passing this routes the result to onResult, which replies as
                // onTextToVoiceFinish.
                mVoiceManager.textToSpeechServer(text, language, voiceFileName, this);
            } else if ("ntRealTimeTranslate".equals(methodId)) {
              /*
              实时语音翻译：
              voiceFileName:流式音频输出保存的语音文件，后续可用于播放
              maxDuration:字符串，最大录音时长
              token:字符串，接入方token
              banBluetooth:为1时禁用蓝牙
              game_id、app_id 取自 NgVoiceSettings
              */
                String voiceFileName = jsonObject.optString("voiceFileName");
                String maxDurationString = jsonObject.optString("maxDuration");
                String tokenString = jsonObject.optString("token");
                String banBluetoothString = jsonObject.optString("banBluetooth");
                int maxDuration = 0;
                boolean banBluetooth = false;
                if (!TextUtils.isEmpty(maxDurationString)) {
                    // A non-numeric maxDuration reaches the outer catch, and translation does not
                    // start. A missing value is passed on as 0.
                    maxDuration = Integer.parseInt(maxDurationString);
                }
                if("1".equals(banBluetoothString)){
                    banBluetooth = true;
                }
                // game_id and app_id come from static settings that only ngVoiceSetProp's GAME_ID
                // and APP_ID fields set, so those must be sent first. Streaming text and the final
                // file come back through onTranslateText and onVoiceFinish.
                mVoiceManager.ntRealTimeTranslate(this, tokenString, NgVoiceSettings.game_id, NgVoiceSettings.app_id, voiceFileName, maxDuration, banBluetooth);
            } else if ("ntStopRealTimeTranslate".equals(methodId)) {
                mVoiceManager.ntRealTimeTranslateStop(this);
            } else if ("ntDisconnectWebSocket".equals(methodId)) {
                mVoiceManager.ntDisconnectWebSocket();
            }
        } catch (Throwable t) {
            // 未知错误
            backFuncCall(methodId, false, 10000, "Error:"+t.toString(), 0, "");
        }

    }

    /**
     * A null list returns null. Putting null into a JSONObject removes the key, so the reply then
     * has no "texts" at all. Otherwise the value is a string that holds a JSON array: ["a","b"]
     * arrives as the text [\"a\",\"b\"], not as a nested array.
     */
    private String getSpeechToText(List<String> texts) {
        if (texts == null) return null;
        JSONArray array = new JSONArray();
        for (String text : texts) {
            array.put(text);
        }
        return array.toString();
    }

    /**
     * Builds the envelope used for every reply. It holds methodId, this class's channel name,
     * respCode, respMsg and errorCode, writes errMsg under both errMsg and errorMsg, and nests
     * data under "result". Each envelope is logged before it is sent.
     */
    private void backUserFuncCall(String methodId, JSONObject data, int respCode, String respMsg, int errorCode, String errMsg) {
        try {
            JSONObject commJsonObj = new JSONObject();
            commJsonObj.put("methodId", methodId);
            commJsonObj.put("channel", getChannel());
            commJsonObj.put("respCode", respCode);
            commJsonObj.put("respMsg", respMsg);
            commJsonObj.put("errorCode", errorCode);
            commJsonObj.put("errMsg", errMsg);
            commJsonObj.put("errorMsg", errMsg);
            commJsonObj.put("result", data);
            UniSdkUtils.d(TAG, "backUserFuncCall: " + commJsonObj.toString());
            extendFuncCall(commJsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A shortcut for replies whose only payload is {"success": success}.
     */
    private void backFuncCall(String methodId, boolean success, int respCode, String respMsg, int errorCode, String errMsg) {
        try {
            JSONObject data = new JSONObject();
            data.put("success", success);
            backUserFuncCall(methodId, data, respCode, respMsg, errorCode, errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送到组件库去请求权限，并告知是游戏自带模块调用
     */
    private void sendToRequestPermissions() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("methodId", "requestPermission");
            jo.put("channel", "netease_permission_kit");
            // 发送消息出去获取权限
            jo.put("requestChannel", getChannel());
            jo.put("isCallGame", true);
            // The order here must match how the requestPermission branch splits the reply: index 0
            // is audio and index 1 is Bluetooth.
            if (myCtx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                jo.put("permissionName", Manifest.permission.RECORD_AUDIO + "," + Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                jo.put("permissionName", Manifest.permission.RECORD_AUDIO);
            }
            if (NgVoiceSettings.ENABLE_UNISDK_PERMISSION_TIPS == 1) {
                // 优先使用配置的权限提示文案
                String translation = SdkMgr.getInst().getPropStr("UNISDK_NGVOICE_PERMISSION_TIPS");
                // When the tips flag is 1, a non-empty UNISDK_NGVOICE_PERMISSION_TIPS property
                // wins over the built-in text; an empty one falls back to it.
                jo.put("firstText", TextUtils.isEmpty(translation) ? NgVoiceSettings.UNISDK_PERMISSION_TIPS : translation);
            } else {
                jo.put("firstText", NgVoiceSettings.UNISDK_PERMISSION_TIPS);
            }
            // 组件库申请了权限之后跳转系统权限配置页的文案
            jo.put("gotoSettingReason", SdkMgr.getInst().getPropStr("TIP_SETPERMISSIONINAPPSETTING"));
            UniSdkUtils.d(TAG, "sendToRequestPermissions: " + jo.toString());
            SdkMgr.getInst().ntExtendFunc(jo.toString());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getLoginUid() {
        // Returns "" until hasLogin() is true. login() in this class does nothing, so that state
        // is not set here.
        String uid = "";
        if (hasLogin()) {
            uid = getPropStr("UIN");
        }
        return uid;
    }

    @Override
    public String getLoginSession() {
        // Unlike getLoginUid, the default when not logged in is the string "not_login", not an
        // empty string.
        String session = "not_login";
        if (hasLogin()) {
            session = getPropStr("SESSION");
        }
        return session;
    }

    @Override
    public String getChannel() {
        // This name is used by the channel checks in extendFunc and appears in every reply
        // envelope.
        return "ngvoice_extend";
    }

    @Override
    public void openManager() {

    }

    @Override
    public void login() {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void checkOrder(OrderInfo order) {

    }

    @Override
    public void logout() {

    }

    @Override
    public String getSDKVersion() {
        // This class reports the same version string here and in getUniSDKVersion.
        return "1.4.4";
    }

    @Override
    public String getUniSDKVersion() {
        return "1.4.4";
    }

    /**
     * Forwards each piece of streamed translation text as onRealTimeTranslate, passing along the
     * isEnd and isDone flags so the caller can tell a partial piece from the final one.
     */
    @Override
    public void onTranslateText(String s, boolean isEnd, boolean isDone) {
        JSONObject data = new JSONObject();
        try {
            data.put("translatedText", s);
            data.put("isEnd", isEnd);
            data.put("isDone", isDone);
            backUserFuncCall("onRealTimeTranslate",data,0,"success",0,"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The envelope's errorCode is always 0; the library's error code and message are only inside
     * data. isTimeOut is not forwarded.
     */
    @Override
    public void onVoiceFinish(String voiceFile, boolean isTimeOut, int errCode, String errorMessage) {
        JSONObject data = new JSONObject();
        try {
            data.put("voiceFilePath", voiceFile);
            data.put("errorCode", errCode);
            data.put("errorMsg", errorMessage);
            backUserFuncCall("onRealTimeTranslateFinish",data,0,"success",0,"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisConnect() {
        JSONObject data = new JSONObject();
        try {
            // The reply's result is an empty object; the event name alone carries the meaning.
            backUserFuncCall("onDisconnectWebSocket",data,0,"success",0,"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing. Permission outcomes reach this class through the requestPermission message in
     * extendFunc instead.
     */
    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * A non-static inner class, so it can call backUserFuncCall on the outer instance. A new one
     * is attached in init and whenever ngVoiceInit has to create the manager.
     */
    class Callback implements NgVoiceCallback {

        /*
         * 4. Result callback, required to implement
         */

        // 录音完成时回调
        @Override
        public void onRecordFinish(boolean isSuccess, String voiceFilePath, float voiceTime, int errorCode, String errMsg) {
            // The envelope always carries code 0; success and the library's error code are only
            // inside data. voiceTime is forwarded under "duration" unchanged.
            JSONObject data = new JSONObject();
            try {
                data.put("success", isSuccess);
                data.put("voiceFilePath", voiceFilePath);
                data.put("duration", voiceTime);
                data.put("errorCode", errorCode);
                data.put("errMsg", errMsg);
                data.put("errorMsg", errMsg);
                backUserFuncCall("onRecordFinish", data, 0, "success", 0, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 录音时回调分贝数据
        @Override
        public void onRecordVolumeData(String volume, int curTime) {
            // The decibel value is passed on as the library's string, and curTime is not
            // forwarded.
            JSONObject data = new JSONObject();
            try {
                data.put("decibel", volume);
                backUserFuncCall("decibelCallback", data, 0, "success", 0, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*
        *   上传语音完成时回调
        *   1、filePath:文件路径
        *   2、key:用于后期下载,查询语音转换汉字进度的key值
        * */
        @Override
        public void onUploadFinish(boolean isSuccess, int errorCode, String value, String key) {
            // value is written under both filePath and voiceFilePath. On failure, data keeps the
            // library's errorCode, while the envelope uses a fixed 12.
            JSONObject data = new JSONObject();
            try {
                data.put("success", isSuccess);
                data.put("filePath", value);
                data.put("voiceFilePath", value);
                data.put("key", key);
                if (isSuccess) {
                    data.put("errorCode", 0);
                } else {
                    data.put("errorCode", errorCode);
                    data.put("errMsg", "\u4e0a\u4f20\u5931\u8d25");
                    data.put("errorMsg", "\u4e0a\u4f20\u5931\u8d25");
                }
                backUserFuncCall("onUploadFinish", data, 0, "success", isSuccess ? 0 : 12, isSuccess ? "" : "\u4e0a\u4f20\u5931\u8d25");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 获取汉字进度回调
        @Override
        public void onTranslateFinish(String key, String text) {
            // Only a null text counts as failure, with code 12; an empty string is reported as
            // success. Exceptions in this method are swallowed without printing.
            JSONObject data = new JSONObject();
            try {
                data.put("key", key);
                data.put("translatedText", text);
                UniSdkUtils.i(TAG, "translatedText:" + text);
                boolean isSuccess = true;
                if (text == null) {
                    isSuccess = false;
                    data.put("errorCode", 12);
                    data.put("errMsg", "\u8f6c\u6362\u5931\u8d25\uff0c\u5185\u5bb9\u4e3a\u7a7a");
                    data.put("errorMsg", "\u8f6c\u6362\u5931\u8d25\uff0c\u5185\u5bb9\u4e3a\u7a7a");
                } else
                    data.put("errorCode", 0);
                backUserFuncCall("onTranslateFinish", data, 0, "success", isSuccess ? 0 : 12, isSuccess ? "" : "\u8f6c\u6362\u5931\u8d25\uff0c\u5185\u5bb9\u4e3a\u7a7a");
            } catch (Exception e) {
            }
        }

        // 下载语音时回调
        @Override
        public void onDownloadFinish(boolean isSuccess, int errCode, String key, String localPath) {
            // On failure, localPath holds error detail instead of a path. "404" maps to code 2 and
            // "400" maps to code 1, with that code used in both data and the envelope. Any other
            // failure puts the library's errCode in data but 12 in the envelope. Example: a
            // failure with "404" gives data errorCode 2, errMsg "404" and envelope errorCode 2.
            JSONObject data = new JSONObject();
            UniSdkUtils.d(TAG, "success:" + isSuccess);
            UniSdkUtils.d(TAG, "voiceFilePath:" + localPath);

            try {
                data.put("success", isSuccess);
                data.put("key", key);
                // The starting value of 1 is overwritten on every path below.
                int errCodeDefine = 1;
                if (isSuccess) {
                    data.put("voiceFilePath", localPath);
                    data.put("filePath", localPath);
                } else {
                    // Failure replies send empty paths, so the error text in localPath never shows
                    // up as a file path.
                    data.put("voiceFilePath", "");
                    data.put("filePath", "");
                }
                if (isSuccess) {
                    errCodeDefine = 0;
                    data.put("errorCode", 0);
                } else if ("404".equals(localPath)) {
                    errCodeDefine = 2;
                    data.put("errorCode", errCodeDefine);
                    data.put("errMsg", localPath);
                    data.put("errorMsg", localPath);
                } else if ("400".equals(localPath)) {
                    errCodeDefine = 1;
                    data.put("errorCode", errCodeDefine);
                    data.put("errMsg", localPath);
                    data.put("errorMsg", localPath);
                } else {
                    errCodeDefine = 12;
                    data.put("errorCode", errCode);
                    data.put("errMsg", localPath);
                    data.put("errorMsg", localPath);
                }
                backUserFuncCall("onDownloadFinish", data, 0, "success", (isSuccess ? 0 : errCodeDefine), isSuccess ? "" : localPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 播放结束时回调
        @Override
        public void onPlaybackFinish(boolean isSuccess, String localPath, int errCode) {
            // Echoes the played path and its outcome as onPlaybackFinish, with the code in both
            // data and the envelope.
            UniSdkUtils.d(TAG, "onPlaybackFinish,voiceFilePath = " + localPath);
            JSONObject data = new JSONObject();
            try {
                data.put("success", isSuccess);
                data.put("voiceFilePath", localPath);
                if (isSuccess) {
                    data.put("errorCode", 0);
                } else {
                    // A failure reported with code 0 is changed to 12, so a failed playback never
                    // shows error code 0.
                    if (errCode == 0) errCode = 12;
                    data.put("errorCode", errCode);
                    data.put("errMsg", "\u64ad\u653e\u5931\u8d25");
                    data.put("errorMsg", "\u64ad\u653e\u5931\u8d25");
                }
                backUserFuncCall("onPlaybackFinish", data, 0, "success", isSuccess ? 0 : errCode, isSuccess ? "" : "\u64ad\u653e\u5931\u8d25");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
