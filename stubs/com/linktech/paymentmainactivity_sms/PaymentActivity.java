/*
 * Stand-in for the Unicom (linktech) SMS pay screen (billing service; no SMS is sent). It answers every
 * payment at once as unpaid: RESULT_OK with a non-zero "result" and the failure text in "errorstr".
 */
package com.linktech.paymentmainactivity_sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent answer = new Intent();
		answer.putExtra("result", 1);
		answer.putExtra("errorstr", "支付未完成");
		setResult(RESULT_OK, answer);
		finish();
	}
}
