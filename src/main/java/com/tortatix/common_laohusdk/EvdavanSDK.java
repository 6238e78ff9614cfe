/*
 * Connects a game's common SDK core (LibBaseSDK and LibCore) to the Evdavan platform through one
 * lazily created singleton. init stores the params, the activity and the init listener, starts the
 * platform and reports success. doLogin starts one of three platform logins, and the shared
 * mOnLoginListener passes the platform's uid and token on to LibCore for login. doPay first has
 * LibCore create an order, then opens platform payment under the order id LibCore returned.
 * Listeners and params live in fields that each call overwrites, and init must run before login,
 * pay or any service call because those use mActivity.
 */
package com.tortatix.common_laohusdk;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.evdavan.pay.bean.Order;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.bean.Account;
import com.tortatix.sdk.core.LibBaseSDK;
import com.tortatix.sdk.core.LibCore;
import com.tortatix.sdk.core.LibCoreInterface;
import com.tortatix.sdk.core.param.InitParams;
import com.tortatix.sdk.core.param.LoginParams;
import com.tortatix.sdk.core.param.OrderParams;
import com.tortatix.sdk.core.task.LoginTask;
import com.tortatix.sdk.core.task.PayTask;

import java.util.HashSet;

public class EvdavanSDK extends LibBaseSDK implements LibCoreInterface {

	// 这边填写对应的渠道名，渠道id
	private static final String TAG = "EvdavanSDK";
	private static final String CHANNEL_NAME = "SDK_evdavan";
	private static final int CHANNEL_ID = 9;
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile EvdavanSDK INSTANCE;
	private EvdavanPlatform.OnLoginListener mEvdavanLogoutListener;
	private LoginTask.LoginListener mLoginListener;
	private LibCoreInterface.InitListener mInitListener;
	private LibCoreInterface.CompleteListener mLogoutListener;
	private PayTask.PayListener mPayListener;
	private EvdavanInitParams mEvdavanInitParams;
	private EvdavanLoginParams mLoginParams;
	private EvdavanOrderParams mOrderParams;
	private Activity mActivity;

	/**
	 * Set true only when LibCore's login answers code 0 and set false only on the platform's
	 * logout callback; it gates payment, account switching and logout.
	 */
	private boolean isLogin = false;
	
	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static EvdavanSDK getInstance() {
		if (INSTANCE == null) {
			synchronized (EvdavanSDK.class) {
				if (INSTANCE == null) {
					INSTANCE = new EvdavanSDK();
				}
			}
		}
		return INSTANCE;
	}
	
	@Override
	public void doLogin(LoginParams params, LoginTask.LoginListener listener) {
		// params must be a EvdavanLoginParams, for example from getLoginParams(), or the cast
		// throws. mActivity comes from init, so init must run first.
		this.mLoginParams = (EvdavanLoginParams) params;
		this.mLoginListener = listener;
		EvdavanLogin(mActivity);
		
	}
	@Override
	public void doPay(OrderParams params, PayTask.PayListener listener) {
		// Without a login only a toast is shown, and the pay listener is not called at all.
		if(!isLogin)
		{
			Toast.makeText(mActivity,"请登陆后支付。",Toast.LENGTH_SHORT).show();
		}
		else {
			this.mOrderParams = (EvdavanOrderParams) params;
			this.mPayListener = listener;
			// Two stages: LibCore creates the order first, and only its code 0 leads on to
			// platform payment; any other code goes straight to the caller's listener.
			LibCore.getInstance().doPay(getActivity(), mOrderParams, new PayTask.PayListener() {
														@Override
														public void onPayResult(int code, String result, String orderId) {
															// Runs before the switch, so the returned id is
															// stored on the params even when order creation
															// failed.
															mOrderParams.setApporderId(orderId);//设置订单号
															Log.e(TAG, "code:"+code +"; msg:"+result +"; orderid:"+orderId);
															switch (code) {
															case  0:
																EvdavanPayfor(orderId);
																	
																break;

															default:
																mPayListener.onPayResult(code, result, orderId);

																break;
															}
														}
													 }
				);
		}
		
	}
	/**
	 * Codes 0 to 3 match getPlatServices. Service 1 needs params[0] to be a CompleteListener,
	 * which is kept as the logout listener. Any other code does nothing, and the method returns
	 * null in every case.
	 */
	@Override
	public Object enterChannelPlatService(int service, Object... params) {
		
		switch (service) {
		case 0:
			if(!isLogin)
			{
				Toast.makeText(mActivity, "请先登录后再试", Toast.LENGTH_LONG).show();
			}
			else
			{
				// Switching is refused with a toast until isLogin is true.
				switchAccount(mActivity);
			}
			break;
		case 1:
			UserHome(mActivity,params[0]);
			break;
		case 2:
			CommunityHome(mActivity);
			break;
		case 3:
			CustomerHome(mActivity);
			break;
		default:
			break;
		}
		return null;
	}
	@Override
	public HashSet<Integer> getPlatServices() {
		// The set holds the same four codes that enterChannelPlatService handles.
		HashSet<Integer> services = new HashSet<Integer>();
		services.add(1);
		services.add(0);
		services.add(2);
		services.add(3);
		return services;
	}
	@Override
	public void onCreate(CompleteListener listener) {

	}
	@Override
	public void onResume(CompleteListener listener) {

	}
	@Override
	public void onPause(CompleteListener listener) {

	}
	@Override
	public void onStop(CompleteListener listener) {

	}
	@Override
	public void onDestroy(CompleteListener listener) {
		// Only the inherited hasInit is cleared; isLogin, the stored listeners and params keep
		// their values.
		hasInit = false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event, CompleteListener listener) {
		return false;
	}
	@Override
	public void onStart(CompleteListener listener) {

	}
	@Override
	public void onRestart(CompleteListener listener) {

	}
	@Override
	public void init(Activity activity, InitParams params, InitListener listener) {
		// The base init runs first with this channel's id and name, then the platform is
		// initialised with the Evdavan ids.
		super.init(activity, params, CHANNEL_ID, CHANNEL_NAME);
		// The cast needs an EvdavanInitParams, such as one built by getInitParams, or it throws
		// ClassCastException.
		this.mEvdavanInitParams = (EvdavanInitParams) params;
		this.mInitListener = listener;
		mActivity = activity;
		EvdavanInit(activity);
		
	}
	
	/**
	 * getEvdavanAppId()是游戏的id
	 * getEvdavanAppKey()是游戏的key
	 * getEvdavanChannelId()是渠道号
	 */
	private void EvdavanInit(final Activity activity) {
		EvdavanPlatform.getInstance().initAppInfo(activity,
									mEvdavanInitParams.getEvdavanAppId(),
									mEvdavanInitParams.getEvdavanAppKey(),
									mEvdavanInitParams.getEvdavanChannelId());
		// Code 0 is reported as soon as initAppInfo returns, with no platform result awaited.
		mInitListener.onInitResult(0, "");
	}	
	
	
    /**
     * Fills the common core's app id and key plus the three Evdavan values that EvdavanInit passes
     * to initAppInfo.
     */
    public static EvdavanInitParams getInitParams(int appId, String appKey,
            int evdavanAppId, String evdavanAppKey,int evdavanChannelId) {
        EvdavanInitParams result = new EvdavanInitParams();
        result.setCommonAppId(appId);
        result.setCommonAppKey(appKey);
        result.setEvdavanAppId(evdavanAppId);
        result.setEvdavanAppKey(evdavanAppKey);
        result.setEvdavanChannelId(evdavanChannelId);
        return result;
    }
    
    
    public static EvdavanLoginParams getLoginParams() {
        return new EvdavanLoginParams();
    }
    
    
    /**
     * All order fields go through setBasicParams; the app order id is filled in later by doPay's
     * LibCore callback.
     */
    public static EvdavanOrderParams getEvdavanOrderParams(String appOrder,
            String money, int serverId, String productName,
            String productDesc, String ext) {
        EvdavanOrderParams orderParams = new EvdavanOrderParams();
        
        orderParams.setBasicParams(appOrder, money, serverId, productName, productDesc, ext);
        return orderParams;
    }

	/**
	 * Every login type reports through the same mOnLoginListener, so the later handling does not
	 * depend on which login was chosen.
	 */
	private void EvdavanLogin(final Activity activity) {
		int loginType = mLoginParams.getLoginType();
		Log.e(TAG, "logintype:"+loginType);
		switch (loginType) {
		case EvdavanLoginParams.LOGIN_TYPE_GAME:
			EvdavanPlatform.getInstance().loginForGame(activity, mOnLoginListener);
			break;
		case EvdavanLoginParams.LOGIN_TYPE_TORTATIX:
			EvdavanPlatform.getInstance().doTortatixLogin(activity, mOnLoginListener);
				
			break;
		case EvdavanLoginParams.LOGIN_TYPE_EVDAVAN:
			EvdavanPlatform.getInstance().doEvdavanLogin(activity, mOnLoginListener);
				
			break;

		default:
			break;
		}
	}
	
	
    /**
     * The listener is only stored here; it is called later from mOnLoginListener when the platform
     * reports PLATFORM_LOGOUT.
     */
    public void LogoutAccount(EvdavanPlatform.OnLoginListener listener) {
    	this.mEvdavanLogoutListener = listener;
		if(!isLogin)
		{
			Toast.makeText(mActivity,"请先登录后再退出",Toast.LENGTH_SHORT).show();
		}
		else
		{
			EvdavanPlatform.getInstance().logoutAccount(mActivity);
		}
	}
    /**
     * Receives both login progress and logout from the platform, so it updates isLogin in both
     * directions.
     */
    private EvdavanPlatform.OnLoginListener mOnLoginListener = new EvdavanPlatform.OnLoginListener() {
		
		@Override
		public void finishLoginProgress(int progressCode) {
			switch (progressCode) {
				case ResponseCode.PLATFORM_LOGIN_SUCCESS :/// 登录接口登录成功，返回的是uid和token
					// The platform's int user id is turned into a string, for example 1024 becomes
					// "1024", and set with the token as the login params' basic params.
					int uid = EvdavanPlatform.getInstance().getCurrentAccount(mActivity).getUserId();
					String token = EvdavanPlatform.getInstance().getCurrentAccount(mActivity).getToken();
					Log.e(TAG, "uid:"+uid);
					mLoginParams.setBasicParams(String.valueOf(uid), token);
					// LibCore checks the uid and token; its result goes to the caller's listener
					// whatever the code, but only code 0 marks the session as logged in.
					LibCore.getInstance().doLogin(mActivity, mLoginParams, 
									new LoginTask.LoginListener() {
													@Override
													public void onLoginResult(int code, String msg) {
														Log.e(TAG, "arg0:"+code+";arg1:"+msg);
														if(code== 0)
														{
															isLogin =true;
														}
														mLoginListener.onLoginResult(code, msg);
													}
												});
					break;

				case ResponseCode.PLATFORM_LOGIN_FAIL :///登录接口调用失败
					// Platform failure becomes code 1 for the caller, and a cancel below becomes
					// code 2.
					mLoginListener.onLoginResult(1, "失败");
					Log.d(TAG, "PLATFORM_LOGIN_FAIL");
					
					break;
	
				case ResponseCode.PLATFORM_LOGIN_CANCEL :///取消登录
					Log.d(TAG, "PLATFORM_LOGIN_CANCEL");
					mLoginListener.onLoginResult(2, "取消登陆");
					break;
	
				case ResponseCode.PLATFORM_HIDDEN :///隐藏loading条
					Log.d(TAG, "PLATFORM_HIDDEN");
					// The status is read, but neither branch of the switch takes any action.
					int loginstatus = EvdavanPlatform.getInstance().getLoginStatus(mActivity);
					switch (loginstatus) {
					case Account.NOT_LOGIN:
						break;
				
					default:
						break;
					}
					break;
	
				default :
					Log.d(TAG, "PLATFORM_LOGIN_ERROR_CODE");
					break;
	
				// Clears the session and calls both optional listeners: the one from
				// LogoutAccount, and the one stored by service 1 in UserHome.
				case ResponseCode.PLATFORM_LOGOUT :///登出接口调用回调
					isLogin = false;
					if(null != mEvdavanLogoutListener)
					{
						mEvdavanLogoutListener.finishLoginProgress(progressCode);
					}
					if(null != mLogoutListener)
					{
						mLogoutListener.onComplete();
					}
					Log.d(TAG, "PLATFORM_LOGOUT");
					break;

			}
			
		}
	};
	
	public int getLoginstatus(Context context)// 获取当前登陆状态
	{
		 return EvdavanPlatform.getInstance().getLoginStatus(context);
	}
	
	/**
	 * Each value is read from the mOrderParams field that doPay set.
	 */
	private Order getOrder(EvdavanOrderParams params) {
		 Order order = new Order();
		 order.setOrderNo(mOrderParams.getAppOrder());
		 order.setPrice(mOrderParams.getMoney());
		 order.setDescription(mOrderParams.getProductDesc());
		 order.setServerId(mOrderParams.getServerId());
		 order.setExt(mOrderParams.getExt());
		 
		 return order;
	}
	private void EvdavanPayfor(String orderId) {
		
		Order order = getOrder(mOrderParams);
		// The platform order number becomes the id LibCore returned, in place of the app order id
		// from getOrder.
		order.setOrderNo(orderId); //默认情况下，orderNo是apporderId

		EvdavanPlatform.getInstance().payment(order,getActivity(), 
								new EvdavanPlatform.OnPayProcessListener() {
											@Override
											public void finishPayProcess(int code) {
												// Success is reported as code 20. Failure and a
												// repeated order number both report code 1 with the
												// order id, and any other code reports 1 with an
												// empty order id.
												switch (code) {
												case ResponseCode.PLATFORM_ORDER_SUCCESS:
													mPayListener.onPayResult(20, "下单成功", orderId);
													Log.d(TAG, "下单成功");
													break;
		
												case ResponseCode.PLATFORM_ORDER_FAIL:
													mPayListener.onPayResult(1, "下单失败", orderId);
													Log.d(TAG,"下单失败");
													break;
		
												case ResponseCode.PLATFORM_ORDER_INVALID_ORDERNUM:
													mPayListener.onPayResult(1, "订单号重复", orderId);
													Log.d(TAG,"订单号重复");
													break;
		
												default:
													mPayListener.onPayResult(1, "失败", "");
													Log.d(TAG,"error code: "+code);
													break;
												}
												
											}
								});
	}
	public void UserHome(Context context,Object listener){
		// The cast throws if the object is not a CompleteListener; the stored listener is called
		// on PLATFORM_LOGOUT.
		mLogoutListener = (LibCoreInterface.CompleteListener) listener;
		EvdavanPlatform.getInstance().startAccountHome(context);
	}
	public void CommunityHome(Context context){
		EvdavanPlatform.getInstance().startAccountForum(context);
	}
	public void CustomerHome(Context context){
		Log.e(TAG, "CustomerHome");
		EvdavanPlatform.getInstance().startCustomerForum(context);
	}
	public void CheckGuestAccount(Context context){
		EvdavanPlatform.getInstance().checkGuestAccount(context);
	}
  /**
   * 分享
   */
	public void openPickerToShare(Context context, final EvdavanPlatform.OnShareListener shareListener,String weixinAppId){
		//初始化微信
		EvdavanPlatform.getInstance().initWeixin(context, weixinAppId);

		// The share uses fixed title, link and text, a remote image link, and a picture path under
		// external storage; only the WeChat app id comes from the caller.
		EvdavanPlatform.getInstance().openPickerToShare(context, "老虎游戏", "http://www.evdavan.com", 
												"老虎游戏http://www.evdavan.com", "http://img.evdavan.com/www/css/lhapp/lhbg-l8.png",
												Environment.getExternalStorageDirectory()+"/Pictures/Picture_G_Valley.jpg", 
												new EvdavanPlatform.OnShareListener() {
													
													@Override
													public void onShareCallBack(int code) {
														// Every result code is passed to the caller; the
														// switch after it handles none.
														shareListener.onShareCallBack(code);
														
														switch (code) {
														default:
															break;
														}
								}
							});
	}
	
	/**
	 * These read the platform's values, not the CHANNEL_ID constant that init passes to the base
	 * class.
	 */
	@Override
	public int getAppId() {
		return EvdavanPlatform.getInstance().getAppId();
	}

	@Override
	public int getChannelId() {
		return EvdavanPlatform.getInstance().getChannelId();
	}
	
	public Account getCurrentAccount(Context context) {
		return EvdavanPlatform.getInstance().getCurrentAccount(context);
	}
	
	public void switchAccount(Context context) {
		EvdavanPlatform.getInstance().switchAccount(context);
	}
		
}
