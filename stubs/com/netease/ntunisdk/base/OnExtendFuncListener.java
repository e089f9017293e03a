// Stand-in for the game-side listener of the SDK host: receives the JSON that modules send back
// through extendFuncCall.
package com.netease.ntunisdk.base;

public interface OnExtendFuncListener {
    void onExtendFuncCall(String json);
}
