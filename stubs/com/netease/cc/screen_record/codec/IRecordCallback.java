// Stand-in for the CC screen recorder's callback interface (outside SDK, not served).
package com.netease.cc.screen_record.codec;

import org.json.JSONObject;

public interface IRecordCallback {
    void onStart();

    void onStop();

    void onError(int errCode, String errMsg);

    void onEvent(int event, JSONObject json);
}
