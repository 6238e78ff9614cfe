/*
 * Stand-in for the Alipay secure-pay plug-in bridge (billing service; the Alipay client is not here).
 * It charges nothing and answers every payment unpaid: resultStatus 6001 (cancelled) to the caller's
 * handler.
 */
package com.evdavan.pay.alipayplugin;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		callback.sendMessage(callback.obtainMessage(what, "resultStatus={6001};memo={};result={}"));
		return true;
	}
}
