/*
 * Places an order in the background: the OrderParams are sent as they are, the reply is parsed as
 * a PayResp, and the listener receives its code, message and order id. The order id is read from
 * the response only on code 0.
 */
package com.tortatix.sdk.core.task;

import android.content.Context;

import com.tortatix.sdk.core.bean.PayResp;
import com.tortatix.sdk.core.net.RequestSender;
import com.tortatix.sdk.core.net.ResponseParser;
import com.tortatix.sdk.core.param.OrderParams;

/**
 * 充值任务类
 */
public final class PayTask extends ProgressAsyncTask {

    public static interface PayListener {
        void onPayResult(int code, String msg, String orderId);
    }

    private OrderParams orderParams;
    private PayTask.PayListener listener;

    public PayTask(Context context, OrderParams orderParams, PayListener listener) {
        super(context, "下单中，请稍候...");
        this.orderParams = orderParams;
        this.listener = listener;
    }

    @Override
    public Integer executeRequest() {
        response = ResponseParser.parse(new RequestSender(context).send(orderParams), PayResp.class);
        return response.getCode();
    }

    @Override
    protected void handleResult(Integer result) {
        super.handleResult(result);
        // Starts empty so that failed orders, including the -10 network-unavailable case where the
        // response is a plain CommResp, report an empty id.
        String orderId = "";
        switch (result) {
            case 0: // 成功
                PayResp payResp = (PayResp) response;
                orderId = payResp.getOrderId();
                break;
        }
        listener.onPayResult(response.getCode(), response.getMsg(), orderId);
    }
}
