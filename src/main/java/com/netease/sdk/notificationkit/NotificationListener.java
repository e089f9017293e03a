package com.netease.sdk.notificationkit;

import org.json.JSONObject;

/**
 * The downloader's side of a listened download, polled every interval:
 * {"code":0|1|-1,"size":total bytes,"bytes":bytes done}; 0 downloading, 1 finished, -1 not started.
 */
public interface NotificationListener {
    /**
     * Called every interval until code is 1, finished, or the downloader stops listening.
     */
    JSONObject onReceiveData();
}
