// Stand-in for the CC screen recorder (an outside SDK over MediaProjection and a video encoder; not
// in this repository and not served). It keeps the settings it is given and its recording state,
// and calls its callback on start and stop. Nothing is captured or encoded.
package com.netease.cc.screen_record.codec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.netease.cc.screen_record.codec.screencapture.ScreenCaptureService;

import java.util.HashMap;
import java.util.Map;

public class CCRecorder {
    private static final Map<String, CCRecorder> sRecorders = new HashMap<>();
    private static boolean sNewPermissionPolicy = true;
    private static ScreenCaptureService.NotificationBuilder sNotificationBuilder;

    private IRecordCallback mCallback;
    private boolean mRecording = false;
    private boolean mPaused = false;
    private boolean mGameVoice = false;
    private final Map<String, Integer> mProps = new HashMap<>();
    private String mMoviePath;
    private int mQuality = -1;
    private RectF mRecordRect;
    private int mWidth;
    private int mHeight;
    private int mBitrate;
    private int mFps;
    private float mIFrameInterval;
    private boolean mRecordAudio = true;
    private boolean mDrawWaterMark;
    private boolean mDrawCCWaterMark;
    private Bitmap mWaterMarkBitmap;
    private String mWaterMark;
    private Bitmap mLut;
    private int mLutLevel;
    private String mSettings;
    private String mLogPath;

    public static synchronized CCRecorder SharedCCRecorder(String appId) {
        CCRecorder recorder = sRecorders.get(appId);
        if (recorder == null) {
            recorder = new CCRecorder();
            sRecorders.put(appId, recorder);
        }
        return recorder;
    }

    public static void SetNewPermissionPolicyEnable(boolean enable) {
        sNewPermissionPolicy = enable;
    }

    public static void SetNotificationBuilder(ScreenCaptureService.NotificationBuilder builder) {
        sNotificationBuilder = builder;
    }

    public void SetRecordCallBack(IRecordCallback callback) {
        mCallback = callback;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void startRecord(Activity activity) {
        mRecording = true;
        mPaused = false;
        if (mCallback != null) {
            mCallback.onStart();
        }
    }

    /** 0 when a recording was stopped, -1 when none was running. */
    public int stopRecord() {
        if (!mRecording) {
            return -1;
        }
        mRecording = false;
        mPaused = false;
        if (mCallback != null) {
            mCallback.onStop();
        }
        return 0;
    }

    public boolean pauseRecord(boolean pause) {
        if (!mRecording) {
            return false;
        }
        mPaused = pause;
        return true;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public int initGameVoice(int sampleRate, int channels, int bitsPerSample, int optionalSize, int pollRateMs) {
        mGameVoice = sampleRate > 0 && channels > 0 && bitsPerSample > 0;
        return mGameVoice ? 0 : -1;
    }

    public void unInitGameVoice() {
        mGameVoice = false;
    }

    /** The number of bytes taken, or -1 before initGameVoice. */
    public int pushGameVoiceData(byte[] data, int size) {
        return mGameVoice ? Math.min(size, data.length) : -1;
    }

    public void enableDebugVoice(boolean enable, String pushPath, String pollPath) {
    }

    public void setParameter(int id, Object... args) {
    }

    public void setPropInt(String name, int value) {
        mProps.put(name, value);
    }

    public void enableAudioPlaybackCapture(boolean enable) {
    }

    public void setWdith(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public void setFps(int fps) {
        mFps = fps;
    }

    public void enabeDrawWaterMark(boolean enable) {
        mDrawWaterMark = enable;
    }

    public void enableDrawCCWaterMark(boolean enable) {
        mDrawCCWaterMark = enable;
    }

    public void setExternalWaterMarkBitmap(Bitmap bitmap, int width) {
        mWaterMarkBitmap = bitmap;
    }

    public void setExternalWaterMarkBitmap(Bitmap bitmap, int width, int leftTopX, int leftTopY, int locationBase) {
        mWaterMarkBitmap = bitmap;
    }

    public void setExternalWaterMark(String spec) {
        mWaterMark = spec;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public int getQuality() {
        return mQuality;
    }

    public void SetRecordRect(RectF rect) {
        mRecordRect = rect;
    }

    public RectF getRecordRect() {
        return mRecordRect;
    }

    public void setLut(Bitmap lut, int level) {
        mLut = lut;
        mLutLevel = level;
    }

    public void configRecorderSettings(String settings) {
        mSettings = settings;
    }

    public void enableLog(boolean enable, String logPath) {
        mLogPath = enable ? logPath : null;
    }

    public void setIFrameInterval(float seconds) {
        mIFrameInterval = seconds;
    }

    public void setMoviePath(String path) {
        mMoviePath = path;
    }

    public String getMoviePath() {
        return mMoviePath;
    }

    public void enableRecordAudio(boolean enable) {
        mRecordAudio = enable;
    }
}
