// Stand-in for the SDK host's entry point: getInst() is the host's main SdkBase, the one the game
// and the modules talk to.
package com.netease.ntunisdk.base;

public class SdkMgr {
    private static SdkHost sInst;

    static void setInst(SdkHost host) {
        sInst = host;
    }

    public static SdkHost getInst() {
        return sInst;
    }
}
