/*
 * Exposes CpuCore's big-core query and thread binding to the game through JSON extension calls.
 * extendFunc parses the request, picks an action by substring match on methodId, calls CpuCore,
 * and sends the outcome through callBack as a JSON message with methodId, code and an optional
 * result. Bad parameters to the bind calls reply with code 0. A missing context, empty input,
 * missing methodId or any exception sends no reply.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.cpucore.CpuCore;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网易CPU绑核模块
 */
public class SdkCpuCore extends SdkBase {

	private static final String TAG = "SdkCpuCore";
	private static final String CHANNEL = "cpucore";
    private static final String VER = "1.0.0";
	
	/**
	 * Kept from the constructor; extendFunc does nothing while it is null.
	 */
	private Context mContext = null;
	
	public SdkCpuCore(Context ctx) {
		super(ctx);
		UniSdkUtils.i(TAG, "SDKCpuCore [SDKCpuCore] start");
		mContext = ctx;
		
		setPropInt("INNER_MODE_NO_PAY", 1);
		setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
	}
	
	@Override
	public void init(OnFinishInitListener initListner) {
		
		UniSdkUtils.i(TAG, "SDKCpuCore [init] start");
		// Reports init finished at once; nothing else is set up here.
		initListner.finishInit(2);
	}

	@Override
	public void login() {

	}

	@Override
	public String getLoginSession() {
		// Gives the SESSION property once logged in, else the fixed text not_login; getLoginUid
		// below gives an empty string in that case.
		if (hasLogin()) {
			return getPropStr("SESSION");
		} else {
			return "not_login";
		}
	}

	@Override
	public String getLoginUid() {
		if (!hasLogin()) {
			return "";
		}
		return getPropStr("UIN");
	}

	@Override
	public void checkOrder(OrderInfo order) {
	}

	@Override
	public void logout() {

	}

	@Override
	public void openManager() {

	}

	@Override
	public String getChannel() {
		return CHANNEL;
	}

	@Override
	public String getSDKVersion() {
        return VER;
	}

	@Override
	public String getUniSDKVersion() {
        return VER;
	}

	@Override
	public void upLoadUserInfo() {

	}
	
	/**
	 * 通知执行结果
	 * @param methodId 调用的方法id
	 * @param result 执行结果码
	 * @param ret 结果json对象
	 */
	private void callBack(String methodId, int result, JSONObject ret) {
		UniSdkUtils.i(TAG, "SDKCpuCore [callBack] start");
		
		// An empty methodId ends here with no message sent.
		if (TextUtils.isEmpty(methodId)) {
			UniSdkUtils.i(TAG, "SDKCpuCore [callBack] methodId is null");
			return;
		}
		
		try {
			JSONObject callBackJson = new JSONObject();
			callBackJson.put("methodId", methodId);
			callBackJson.put("code", result);
			// When ret is null, JSONObject.put removes the key, so the bind replies carry only
			// methodId and code; the message goes through the SdkMgr instance rather than this
			// object.
			callBackJson.put("result", ret);
			((SdkBase)SdkMgr.getInst()).extendFuncCall(callBackJson.toString());
		} catch (Exception e) {
			UniSdkUtils.i(TAG, "SDKCpuCore [callBack] Exception=" + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void extendFunc(String extendParamsJson) {
		UniSdkUtils.i(TAG, "ntExtendFunc..., param json:" + extendParamsJson);
		
		if (mContext == null) {
			UniSdkUtils.i(TAG, "SDKCpuCore Context is null");
		} else if (TextUtils.isEmpty(extendParamsJson)) {
			UniSdkUtils.i(TAG, "SDKCpuCore params error");
		} else {
			try {
				JSONObject obj = new JSONObject(extendParamsJson);
				// 只有methodId有参数，才开始进行流程
				if (null != obj && obj.has("methodId")) {
					String method = obj.optString("methodId");
					UniSdkUtils.i(TAG, "SDKCpuCore methodId=" + method);
					// contains means any methodId holding the text matches, e.g. getBigCoresNow
					// runs getBigCores, and the three checks are tried in this order.
					if (!TextUtils.isEmpty(method)) {
						// 获取全部大核的信息
						if (method.contains("getBigCores")) {
							// capacityJson must parse as a JSON object; anything else throws, is
							// caught below, and no reply is sent. Success always reports code 1.
							String capacityJson = CpuCore.getInstance().getAllCpuCoreCapacity();
							
							JSONObject result = new JSONObject(capacityJson);
							
							callBack("getBigCores", 1, result);
						} else if(method.contains("bindThreadToBigCoresViaThreadName")) {
							// 将指定线程名的线程绑定到指定的核上
							String threadName = obj.optString("threadName");
							// cpus 为从0开始的核序号数组
							JSONArray cpus = obj.optJSONArray("cpus");
							// A missing cpus array becomes a zero-length array, which the check
							// below rejects; a non-numeric entry makes getInt throw and ends the
							// call with no reply.
							int[] cpuArray = new int[cpus != null ? cpus.length() : 0];
							for(int i = 0; i < cpuArray.length; i++) {
								cpuArray[i] = cpus.getInt(i);
							}
							// cpuArray is never null at this point, so threadName and the array
							// length decide; e.g. an empty threadName or cpus [] replies with code
							// 0.
							if(TextUtils.isEmpty(threadName) || null == cpuArray || cpuArray.length <= 0) {
								UniSdkUtils.w(TAG, "SDKCpuCore bindThreadToBigCoresViaThreadName params error");
								callBack("bindThreadToBigCoresViaThreadName", 0, null);
								return;
							}
							// CpuCore's return value becomes the reply code as is.
							int bound = CpuCore.getInstance()
									.bindThreadToBigCoresViaThreadName(threadName, cpuArray);
							
							callBack("bindThreadToBigCoresViaThreadName", bound, null);
						} else if(method.contains("bindThreadToBigCoresViaTid")) {
							// 将指定tid的线程绑定到指定的核上
							int tid = obj.optInt("tid");
							// cpus 为从0开始的核序号数组
							JSONArray cpus = obj.optJSONArray("cpus");
							int[] cpuArray = new int[cpus != null ? cpus.length() : 0];
							for(int i = 0; i < cpuArray.length; i++) {
								cpuArray[i] = cpus.getInt(i);
							}
							// tid comes from optInt, so a missing tid reads as 0; only the cpus
							// array is checked here.
							if((null == cpuArray || cpuArray.length <= 0)) {
								UniSdkUtils.w(TAG, "SDKCpuCore bindThreadToBigCoresViaTid params error");
								callBack("bindThreadToBigCoresViaTid", 0, null);
								return;
							}
							int bound = CpuCore.getInstance().bindThreadToBigCoresViaTid(tid, cpuArray);
							
							callBack("bindThreadToBigCoresViaTid", bound, null);
						}
					}
				}
			} catch (Exception e) {
				UniSdkUtils.i(TAG, "SDKCpuCore Exception=" + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports whether myCtx is an Activity, giving false when it is null or another Context type.
	 */
	private boolean checkCtx() {
		if (myCtx == null || !(myCtx instanceof Activity)) {
			return false;
		} else {
			return true;
		}
	}
}
