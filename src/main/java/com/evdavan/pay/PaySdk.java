/*
 * Holds the payment SDK's process-wide state in one eagerly created instance: app identity, user
 * login, the current order, Unicom payment parameters, cached payment records and callbacks.
 * Callers fill this state through the setters, then call startPay or loginUser. Each of those
 * checks the network and, only when it is available, runs a background task built on OrderClient.
 * When an order succeeds, CreateOrderTask reads the channel and price back from this instance to
 * choose between the Unicom screen and the general payment page, and it reports outcomes through
 * PayStatusCallback. Getters return 0 or an empty string while their backing object is unset.
 */
package com.evdavan.pay;

import android.content.Context;
import android.content.Intent;

import com.evdavan.pay.bean.AppInfo;
import com.evdavan.pay.bean.BaseResult;
import com.evdavan.pay.bean.Order;
import com.evdavan.pay.bean.OrderResult;
import com.evdavan.pay.bean.PayRecordList;
import com.evdavan.pay.bean.UnicomPayParams;
import com.evdavan.pay.bean.UserInfo;
import com.evdavan.pay.api.ChargeUrls;
import com.evdavan.pay.api.OrderClient;
import com.evdavan.pay.ui.ActivityStack;
import com.evdavan.pay.ui.PayActivity;
import com.evdavan.pay.ui.ResultAsyncTask;
import com.evdavan.pay.ui.UnicomPayActivity;
import com.evdavan.pay.util.AlipayChecker;
import com.evdavan.pay.util.Logger;
import com.evdavan.pay.util.NetworkUtil;

public final class PaySdk{
    
    private AppInfo appInfo;
	private Order order;
	private PayRecordList payRecordList;
	private UnicomPayParams unicomPayParams;
	private UserInfo userInfo;

	private LogoutCallback logoutCallback;
	private PayStatusCallback payCallback;
	private boolean fullScreen;

	/**
	 * Created at class load, so every getInstance call returns the same object and all setters
	 * share state across the process.
	 */
	private static PaySdk instance = new PaySdk();
	private int mode;
	
	
	private PaySdk() {
	}
	
	public static PaySdk getInstance() {
		
		return instance;
	}
	
	/**
	 * 控制转位日志是否打印
	 * 
	 * @param logEnabled
	 */
	public static void setLogEnabled(boolean logEnabled){
		Logger.setEnabled(logEnabled);
	}
	
	/**
	 * The value is only stored here and returned by getMode; nothing in this class branches on it.
	 */
	public final void setMode(int mode){
		this.mode = mode;
	}
	
	/**
	 * Reuses any existing AppInfo, so a second call overwrites all three values in place.
	 */
	public final void setAppInfo(int appId, String appKey, int channelId){
		if (this.appInfo == null){
			this.appInfo = new AppInfo();
		}
		this.appInfo.setAppId(appId);
		this.appInfo.setAppKey(appKey);
		this.appInfo.setChannelId(channelId);
	}
	
	/**
	 * A null logoutCallback keeps whichever callback was registered earlier.
	 */
	public final void setUserInfo(int userId, String userToken, LogoutCallback logoutCallback){
		if (this.userInfo == null){
			this.userInfo = new UserInfo();
		}
		this.userInfo.setUserId(userId);
		this.userInfo.setUserToken(userToken);
		if (logoutCallback != null){
			this.logoutCallback = logoutCallback;
		}
	}
	
	/**
	 * The user data is stored even when offline; only the record query is skipped then, and
	 * resultCallback is never called in that case.
	 */
	public final void loginUser(Context context, int userId, String userToken, LogoutCallback logoutCallback, ResultCallback resultCallback){
		this.setUserInfo(userId, userToken, logoutCallback);
		if (NetworkUtil.getInstance(context).isNetworkAvailable()) {
			new RecordQueryTask(context, resultCallback).execute();
		}
	}
	
	/**
	 * The callback is stored before the network check; with no network no task runs and it is
	 * never invoked. Call setAppInfo and setOrder first, since the success path reads the channel
	 * and price from this instance and falls back to 0 for both.
	 */
	public final void startPay(Context context, PayStatusCallback payCallback) {
		this.payCallback = payCallback;
		if (NetworkUtil.getInstance(context).isNetworkAvailable()) {
			new CreateOrderTask(context).execute();
		}
	}
	
	/**
	 * 向充值SDK传递需要支付的订单信息
	 * 
	 * @param order 充值订单信息
	 */
	public final void setOrder(Order order){
		this.order = order;
	}
	
	public final void setPayRecordList(PayRecordList payRecordList){
		this.payRecordList = payRecordList;
	}
	
	/**
	 * Reuses one UnicomPayParams, so each call overwrites all four values; getUnicomPayParams
	 * returns null until this has been called once.
	 */
	public final void setUnicomPayParams(String softCode,String keys,String company,String gameName ) {
		if(unicomPayParams==null){
				unicomPayParams = new UnicomPayParams();
		}
		unicomPayParams.setSoftCode(softCode);
		unicomPayParams.setKeys(keys);
		unicomPayParams.setCompany(company);
		unicomPayParams.setGameName(gameName);

	}
	
	public final void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	
	public final boolean isFullScreen() {
		return fullScreen;
	}
	
	public final int getUserId() {
		
		// Returns 0 when no UserInfo exists. getUserToken likewise returns an empty string then,
		// but a UserInfo whose token was set to null yields null.
		return this.userInfo == null ? 0 : this.userInfo.getUserId();
	}
	
	public final String getUserToken() {
		
		return this.userInfo == null ? "" : this.userInfo.getUserToken();
	}
	
	/**
	 * ActivityStack's activities are finished before the callback runs.
	 */
	public final void logout() {
		ActivityStack.getInstance().finishAll();
		if (this.logoutCallback != null) {
			logoutCallback.onLogout();
		}
	}
	
	public final int getAppId() {
		return this.appInfo == null ? 0 : this.appInfo.getAppId();
	}
	
	public final String getAppKey() {
		return this.appInfo == null ? "" : this.appInfo.getAppKey();
	}
	
	public final int getChannelId() {
		return this.appInfo == null ? 0 : this.appInfo.getChannelId();
	}
	
	public final UnicomPayParams getUnicomPayParams() {
		return unicomPayParams;
	}
	
	public final int getMode(){
		return this.mode;
	}
	
	public final PayRecordList getPayRecordList(){
		return this.payRecordList;
	}
	
	public final void clearPayRecordList(){
		if(payRecordList != null){
			payRecordList=null;
		}
	}
	
	public final String getOrderNo() {
		// Order.setOrderNo stores its argument unchanged, so this can return null despite the
		// empty-string default.
		return this.order == null ? "" : this.order.getOrder();
	}
	
	public final int getPrice() {
		return this.order == null ? 0 : this.order.getPrice();
	}
	
	public final String getDescription() {
		return this.order == null ? "" : this.order.getDescription();
		
	}
	
	public final int getServerId() {
		return this.order == null ? 0 : this.order.getServerId();
		
	}
	
	public final String getExt() {
		return this.order == null ? "" : this.order.getExt();
	}

	public interface PayStatusCallback {
		
		void onPayResult(int code);
	}
	
	public interface LogoutCallback {
		
		void onLogout();
	}
	
	public interface ResultCallback{
		public void onSuccess(BaseResult<?> result);
		public void onFailure();
	}

	
	/**
	 * Creates an order in the background and opens a payment screen on success; both hooks call
	 * payCallback without a null check, so startPay needs a non-null callback.
	 */
	private final class CreateOrderTask extends ResultAsyncTask{
		
		private Context context;

		public CreateOrderTask(Context context) {
			super(context, "下单中，请稍候...");
			this.context = context;
		}

		@Override
		protected final void onSuccess(BaseResult<?> result) {
			
			// Code 0 is reported as soon as the order exists, before any payment screen opens.
			payCallback.onPayResult(0);
			
			// The cast requires a successful result to be an OrderResult; any other type throws
			// ClassCastException here.
			long orderId = ((OrderResult) result).getOrderId();
			
			int channel = PaySdk.this.getChannelId();
			int price = PaySdk.this.getPrice();
			// For example, channel 110 with price 3000 opens UnicomPayActivity, while price 3001
			// or any other channel opens PayActivity with the charge URL for this order id.
			if(channel == 110 && price <= 3000){//渠道110且金额不超过3000时走联通支付
				
				UnicomPayActivity.startPay(context,orderId);
				
			}else{//其余情况打开支付页面
				Intent intent = PayActivity.newIntent(context, "paymentFragment");
				intent.putExtra("order_forward_url", ChargeUrls.buildChargeV2Url(orderId));
				context.startActivity(intent);
			}
		}

		@Override
		protected final void onFailure(BaseResult<?> result) {
			// Result code 10013 maps to status 2, and every other failure code maps to status 1.
			int code = result.getCode();
			if (code == 10013) {
				payCallback.onPayResult(2);
			} else {
				payCallback.onPayResult(1);
			}
		}
		/*
		 * 下单
		 */
		@Override
		protected final BaseResult<?> doInBackground(Object[] params) {
			OrderClient orderClient = new OrderClient(context);
			
			Logger.log("isAlipayClientInstalled:"+AlipayChecker.isAlipayClientInstalled(context));
			//根据是否安装支付宝客户端选择下单类型
			if(AlipayChecker.isAlipayClientInstalled(context)){
					return orderClient.createOrder(1);
			}else{
					return orderClient.createOrder(2);
			}
		}
	}
	
	/**
	 * Fetches payment records for loginUser and forwards the outcome to the caller's
	 * ResultCallback, which both hooks call directly, so it must be non-null.
	 */
	private final class RecordQueryTask extends ResultAsyncTask{
		private Context context;
		private ResultCallback callback;

		public RecordQueryTask(Context context,ResultCallback callback) {
			super(context,"",false);
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected final void onSuccess(BaseResult<?> result) {

			callback.onSuccess(result);
		}

		@Override
		protected final void onFailure(BaseResult<?> result) {
			callback.onFailure();
		}
		/*
		 * 查询充值记录
		 */
		@Override
		protected final BaseResult<?> doInBackground(Object[] params) {
			OrderClient orderClient = new OrderClient(context);
			
			return  orderClient.queryPayRecords(1);
		}
	}


}
