/*
 * Hands one order to the SMS PaymentActivity and reports the outcome. startPay opens this screen
 * with an order id. onCreate then fills a bundle with the configured keys plus the user, price,
 * description and server from PaySdk, and starts PaymentActivity for a result under request code
 * 1000. onActivityResult shows a toast with success or the returned error text, then closes this
 * screen.
 */
package com.evdavan.pay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.bean.UnicomPayParams;
import com.evdavan.pay.util.ToastUtil;
import com.linktech.paymentmainactivity_sms.PaymentActivity;

/**
 * 联通代码计费
 * */
public class UnicomPayActivity extends Activity{

    private Context context = this;
    private UnicomPayParams payParams;

    public String extraInfo = "";
    public String playerName = "<游戏提供商填写>";

    private int payFailed = 0;

    public static void startPay(Context context, long orderId){
        Intent intent = new Intent(context, UnicomPayActivity.class);
        intent.putExtra("order_id", orderId);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result leaves this screen open; any other result code finishes it, even for
        // a request code other than 1000.
        if (resultCode != RESULT_CANCELED) {
            //从交易界面返回
            if (requestCode == 1000) {
                // The result defaults to 1, so a missing "result" extra counts as failure, and a
                // missing "errorstr" is shown as "null".
                int result = data.getIntExtra("result", 1);
                if (result == 0) {
                    ToastUtil.showToast(context, "购买成功");
                } else {
                    String fail = data.getStringExtra("errorstr");
                    payFailed = 1;
                    ToastUtil.showToast(context, fail + "");
                }
            }
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A missing order id becomes 0 and is still sent as "orderno".
        long orderId = getIntent().getLongExtra("order_id", 0);
        payParams = PaySdk.getInstance().getUnicomPayParams();

        if (PaySdk.getInstance().getUnicomPayParams()!= null){
            Intent paymentActivity = new Intent(context, PaymentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putCharSequence("softcode", payParams.getSoftCode());
            bundle.putCharSequence("keys", payParams.getKeys());
            bundle.putCharSequence("company", payParams.getCompany());

            boolean isHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Modes 1 and 2 force a horizontal payment UI, 3 and 4 force a vertical one, and any
            // other mode follows the current screen orientation.
            switch (PaySdk.getInstance().getMode()) {
                case 1:
                case 2:
                    bundle.putBoolean("ui_horizontal", true);
                    break;
                case 3:
                case 4:
                    bundle.putBoolean("ui_horizontal", false);
                    break;
                default:
                    bundle.putBoolean("ui_horizontal", isHorizontal);
                    break;

            }
            // Numbers are turned into strings by concatenation because every value in this bundle
            // is put as a character sequence.
            bundle.putCharSequence("customer", PaySdk.getInstance().getUserId() + "");
            bundle.putCharSequence("orderno", orderId + "");
            bundle.putCharSequence("softgood", PaySdk.getInstance().getDescription());
            bundle.putCharSequence("money", PaySdk.getInstance().getPrice() + "");

            bundle.putCharSequence("gamename", payParams.getGameName());
            bundle.putCharSequence("softserver", PaySdk.getInstance().getServerId() + "");
            // TODO: 可以自行更改
            bundle.putCharSequence("playername", playerName);

            paymentActivity.putExtras(bundle);
            startActivityForResult(paymentActivity, 1000);
        } else {
            // Without payment parameters from PaySdk nothing is launched; a toast is shown and the
            // screen closes.
            ToastUtil.showToast(context, "联通支付参数传递错误！");
            finish();
        }
    }

}
