/*
 * Stand-in for the Alipay secure-pay plug-in bridge (billing service; the Alipay client is not here).
 * It charges nothing and answers every payment unpaid: resultStatus 6001 (cancelled) to the caller's
 * handler. Only a test's own call to setPaid(true) makes it answer 9000 (paid).
 */
package com.evdavan.pay.alipayplugin;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

	private static boolean paid;

	public static void setPaid(boolean paid) {
		MobileSecurePayer.paid = paid;
	}

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		String status = paid ? "9000" : "6001";
		callback.sendMessage(callback.obtainMessage(what, "resultStatus={" + status + "};memo={};result={}"));
		return true;
	}
}
