// Stand-in for the SDK host's init callback: a module reports its init code through it.
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
