// Stand-in for the CC video editing engine (outside SDK, not served). No media is decoded or
// encoded: each operation writes its output file from its inputs in the plainest way (the inputs'
// bytes, one after the other) and fails when an input is missing; transcodes report through the
// listener.
package com.netease.cc.videoedit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

public class TrimVideo {
    public interface TrimVideoListener {
        void onTranscodeCompleted(int code);

        void onTranscodeFailed(Throwable throwable);

        void onTranscodeProgress(double percentage);

        void onTranscodeCanceled();
    }

    private TrimVideoListener mListener;
    private boolean mLog = false;

    public void setListener(TrimVideoListener listener) {
        mListener = listener;
    }

    public void enableLog(boolean enable) {
        mLog = enable;
    }

    /** 0 when the output was written, -1 when an input is missing or the write failed. */
    public int trim(String input, String output, int startSeconds, int endSeconds) {
        return write(output, input) ? 0 : -1;
    }

    public boolean mergeVideoList(List<String> inputs, String output, int flag) {
        return write(output, inputs.toArray(new String[0]));
    }

    public int addaudio(String video, String audio, String output) {
        return write(output, video, audio) ? 0 : -1;
    }

    public int mixAudio(JSONObject param) {
        return write(param.optString("save_path"), param.optString("video_path"), param.optString("audio_path")) ? 0 : -1;
    }

    public boolean getCover(JSONObject param) {
        return write(param.optString("image_path"), param.optString("video_path"));
    }

    /** Transcodes fileInput into fileOutput, reporting progress, then completion or failure. */
    public void transcodeVideoByMediaCodec(JSONObject param) {
        String input = param.optString("fileInput");
        if (!new File(input).isFile()) {
            mListener.onTranscodeFailed(new FileNotFoundException(input));
            return;
        }
        mListener.onTranscodeProgress(0);
        if (write(param.optString("fileOutput"), input)) {
            mListener.onTranscodeProgress(100);
            mListener.onTranscodeCompleted(0);
        } else {
            mListener.onTranscodeFailed(new IOException("cannot write " + param.optString("fileOutput")));
        }
    }

    private boolean write(String output, String... inputs) {
        for (String input : inputs) {
            if (input == null || !new File(input).isFile()) {
                return false;
            }
        }
        try (OutputStream out = new FileOutputStream(output)) {
            for (String input : inputs) {
                Files.copy(new File(input).toPath(), out);
            }
            return true;
        } catch (IOException e) {
            if (mLog) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
