// Stand-in for the SDK host's share request: only the share channel is read by the modules.
package com.netease.ntunisdk.base;

public class ShareInfo {
    private final int mShareChannel;

    public ShareInfo(int shareChannel) {
        mShareChannel = shareChannel;
    }

    public int getShareChannel() {
        return mShareChannel;
    }
}
