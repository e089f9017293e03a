/*
 * Wraps Android's SpeechRecognizer for a single speech-to-text session at a time. startListening
 * builds a new recognizer with a free-form language model, plus the static language if one is set,
 * and registers this object as its listener. When speech ends, listening is stopped. Both a result
 * and an error end in onResults, which collects the recognized strings and posts them to the
 * callback on the UI thread. It then destroys the recognizer, so each session needs another
 * startListening call.
 */
package com.netease.unisdk.ngvoice2.speech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.netease.unisdk.ngvoice2.SpeechToTextCallback;
import com.netease.unisdk.ngvoice2.log.L;

import java.util.ArrayList;

public class Speech2TextManager implements RecognitionListener {
    private static final String TAG = "s2t ng_voice#";
    /**
     * Static, so it applies to every instance. When null or empty, no language extra is sent and
     * the recognizer's default is used.
     */
    public static String EXTRA_LANGUAGE;
    private Activity mActivity;
    private SpeechRecognizer mSpeechRecognizer;
    private SpeechToTextCallback mCallback;

    public Speech2TextManager(Activity activity, SpeechToTextCallback callback) {
        mActivity = activity;
        mCallback = callback;

    }

    /**
     * True when some activity on the device resolves the speech recognition intent.
     */
    public static boolean available(Context context) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public void startListening() {
        // A new recognizer is made for each session because onResults destroys the previous one.
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity);
        mSpeechRecognizer.setRecognitionListener(this);
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mActivity.getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (!TextUtils.isEmpty(EXTRA_LANGUAGE)) {
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, EXTRA_LANGUAGE);
        }
        mSpeechRecognizer.startListening(recognizerIntent);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        L.d(TAG, "onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech() {
        L.d(TAG, "onBeginningOfSpeech");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        L.d(TAG, "onBufferReceived,buffer.length = " + buffer.length);
    }

    @Override
    public void onEndOfSpeech() {
        L.d(TAG, "onEndOfSpeech");
        // Stops audio capture once speech ends, so the recognizer moves on to delivering results.
        mSpeechRecognizer.stopListening();
    }

    /**
     * A session that ends in an error answers as one without results: an empty list, and the
     * recognizer is destroyed.
     */
    @Override
    public void onError(int error) {
        L.d(TAG, "onError = " + error);
        onResults(new Bundle());
    }

    @Override
    public void onResults(Bundle results) {
        L.d(TAG, "onResults");
        // The value may be a single String or an ArrayList; any other type, or none, gives an
        // empty list to the callback.
        Object object = results.get(SpeechRecognizer.RESULTS_RECOGNITION);

        final ArrayList<String> result = new ArrayList<>();
        if (object != null) {
            if (object instanceof String) {
                result.add((String) object);
            } else if (object instanceof ArrayList) {
                ArrayList<String> list = (ArrayList<String>) object;
                for (String str : list) {
                    result.add(str);
                }
            }
        }
        // The callback runs on the UI thread and gets a local list that nothing else holds.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.onResult(result);
            }
        });
        // Destroyed after the result is posted; the posted Runnable uses only the callback and the
        // list, not the recognizer.
        mSpeechRecognizer.destroy();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        L.d(TAG, "onEvent");
    }
}
