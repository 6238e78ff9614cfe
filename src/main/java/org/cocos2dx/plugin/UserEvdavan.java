/*
 * Bridges the Cocos2d-x user plugin interface to the Evdavan SDK for login, logout, account
 * switching, the user centre, the forum and payment. SDK calls are posted to the main thread
 * through PluginWrapper, and results come back asynchronously through listeners that turn SDK
 * codes into UserWrapper.onActionResult calls on the most recently constructed instance. State is
 * static and shared: each constructor call replaces the activity and instance, and the SDK
 * singleton is fetched once at class load, so an instance must exist before any callback reports.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evdavan.sdk.EvdavanPlatform;
import com.tortatix.common_laohusdk.EvdavanLoginParams;
import com.tortatix.common_laohusdk.EvdavanOrderParams;
import com.tortatix.common_laohusdk.EvdavanSDK;
import com.tortatix.sdk.core.LibCoreInterface;
import com.tortatix.sdk.core.task.LoginTask;
import com.tortatix.sdk.core.task.PayTask;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEvdavan implements InterfaceUser {
	private static final String LOG_TAG = "UserEvdavan";
	/**
	 * Overwritten by each constructor, so go2star starts activities from the most recent context.
	 */
	private static Activity mContext = null;
	/**
	 * Every callback reports against this instance, not necessarily the one whose method was
	 * called.
	 */
	private static UserEvdavan mUserEvdavan = null;
	/**
	 * Gates LogD; setDebugMode does not change it.
	 */
	private static boolean bDebug = false;
	/**
	 * Fetched once at class load and reused; NdSwitchAccount and NdEnterAccountManage fetch the
	 * instance again instead.
	 */
	private static EvdavanSDK mSdk = EvdavanSDK.getInstance();
	
	/**
	 * Logs through Android's log and also prints the stack trace to standard error; e must not be
	 * null.
	 */
	protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public UserEvdavan(Context context) {
        // The cast throws ClassCastException unless the context is an Activity.
        mContext = (Activity)context;
        mUserEvdavan = this;
    }
    
    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {

    }

    @Override
    public void login() {
        // The SDK login is started on the main thread; its result arrives later through
        // MyLoginListener.
        PluginWrapper.runOnMainThread(new Runnable() {
        	@Override
        	public void run() {
				Log.d(LOG_TAG, "login start");
				EvdavanLoginParams loginparams = EvdavanSDK.getLoginParams();
				loginparams.setLoginType(EvdavanLoginParams.LOGIN_TYPE_GAME);
				mSdk.doLogin(loginparams, new MyLoginListener());
        	}
        });
    }

    @Override
    public void logout() {
        PluginWrapper.runOnMainThread(new Runnable() {
        	@Override
        	public void run() {
				// A successful logout is reported whatever value progressCode holds.
				mSdk.LogoutAccount(new EvdavanPlatform.OnLoginListener() {
					@Override
					public void finishLoginProgress(int progressCode) {
						UserWrapper.onActionResult(mUserEvdavan, UserWrapper.ACTION_RET_LOGOUT_SUCCEED, "User logout");
					}
					
				});
        	}
        });
    }
    
    @Override
    public boolean isLogined() {
        // Returns true without asking the SDK.
        return true;
    }

    @Override
    public String getSessionID() {
        // Returns the SDK's current token as the session id.
        return mSdk.getToken();
    }
    
    @Override
    public void setDebugMode(boolean debug) {
    }

    @Override
    public String getSDKVersion() {
    	return null;
    }
    
    @Override
    public String getPluginVersion() {
        return null;
    }

    
//    【接口描述】获取用户账户登录信息
	public String loginUin(){
		return mSdk.getUserId();
	}
	
	/**
	 * Returns the user id as well, so the nickname always equals loginUin.
	 */
	public String nickName(){
		return mSdk.getUserId();    		
	}

//	【接口描述】切换账号，判断用户是否注销成功
	public void NdSwitchAccount(){
		PluginWrapper.runOnMainThread(new Runnable() {	
           	@Override
			public void run() {
			   	// Opens platform service 1 and, once it completes, reports a logout-succeeded
			   	// action whatever happened inside the service.
			   	EvdavanSDK.getInstance().enterChannelPlatService(1, new LibCoreInterface.CompleteListener() {
				
							@Override
							public void onComplete() {
								UserWrapper.onActionResult(mUserEvdavan, UserWrapper.ACTION_RET_LOGOUT_SUCCEED, "User logout");
							}
						});        		
           		}
			});
	}
	
//    【接口描述】进入用户中心
	public void NdEnterAccountManage(){
		PluginWrapper.runOnMainThread(new Runnable() {	
           	@Override
			public void run() {
			   	// Same call as NdSwitchAccount, so leaving the user centre is also reported to the
			   	// game as a logout.
			   	EvdavanSDK.getInstance().enterChannelPlatService(1, new LibCoreInterface.CompleteListener() {
				
							@Override
							public void onComplete() {
								UserWrapper.onActionResult(mUserEvdavan, UserWrapper.ACTION_RET_LOGOUT_SUCCEED, "User logout");
							}
						});        		
           		}
			});	
	}
	
//	【接口描述】进入论坛
	public void entenDiscuzPage(){
		PluginWrapper.runOnMainThread(new Runnable() {	
           	@Override
			public void run() {
			   	// Service 2 is opened without a completion listener, so the game receives no
			   	// result.
			   	mSdk.enterChannelPlatService(2); 		
           		}
			});
	}

//	【接口描述】购买商品
	public void payForProduct(final JSONObject productInfo){
        PluginWrapper.runOnMainThread(new Runnable() {
        	@Override
        	public void run() {
        		try {
				// Every key must be present. A missing key throws JSONException, the order is
				// dropped after a stack trace, and 5 (recharge failed) is reported.
				final String cooOrderSerial = productInfo.getString("cooOrderSerial");
				final String needPayCoins = productInfo.getString("needPayCoins");
				final String payDescription = productInfo.getString("payDescription");
				final String appName = productInfo.getString("appName");
				final String productName = productInfo.getString("productName");
				final String roleId = productInfo.getString("roleId");
				// zoneId must be a decimal integer string; otherwise NumberFormatException escapes
				// this runnable, since only JSONException is caught below.
				final int serverId = Integer.parseInt(productInfo.getString("zoneId"));
				
				EvdavanOrderParams orderParams = EvdavanSDK.getEvdavanOrderParams(cooOrderSerial, needPayCoins, serverId, productName, payDescription, roleId);
				
				Log.d(LOG_TAG, "cooOrderSerial:" + cooOrderSerial
						+ ",needPayCoins:" + needPayCoins
						+ ",serverId:" + serverId
						);
				// The listener runs later, after the SDK finishes the payment flow; the code it
				// receives decides which action result the game sees.
				mSdk.doPay(orderParams, new PayTask.PayListener() {

					@Override
					public void onPayResult(int code, String msg, String orderId) {
						
						Log.d(LOG_TAG, "code: "+code+" msg: " + msg +" orderId:"+orderId + ",userid:" + mSdk.getUserId());
						// Codes 0 and 20 report 4 and 3; any other code reports 5 (recharge failed).
						switch (code) {
		                    case 0: // 成功
								UserWrapper.onActionResult(mUserEvdavan, 4, "recharge success");
		                        break;
		                    case 20: // 取消
								UserWrapper.onActionResult(mUserEvdavan, 3, "recharge success");
		                        break;
		                    default: // 失败
								UserWrapper.onActionResult(mUserEvdavan, 5, "recharge failed");
		                        break;
		                }
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				UserWrapper.onActionResult(mUserEvdavan, 5, "recharge failed");
			}

        	}
        });
	}

//	【接口描述】跳转游戏介绍页面
	public void go2star(String url){
		// Runs on the calling thread, unlike the SDK calls; if no app handles ACTION_VIEW for the
		// URL, startActivity throws ActivityNotFoundException.
		Uri uri = Uri.parse(url);  
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		mContext.startActivity(it);
	}

	/**
	 * Receives the result of the login started in login(), logging the user id and token read from
	 * the SDK before mapping the code.
	 */
	private class MyLoginListener implements LoginTask.LoginListener{

		@Override
		public void onLoginResult(int code, String msg) {
			Log.d(LOG_TAG, "code: "+code);
			Log.d(LOG_TAG, "msg: "+msg);
			Log.d(LOG_TAG, "userId: "+mSdk.getUserId());
			Log.d(LOG_TAG, "token: "+mSdk.getToken());
			// Failure and cancel both map to ACTION_RET_LOGIN_FAILED and differ only in the
			// message. Every code other than 0 and 2 reports "User login failed".
			switch (code) {
            case 0: // 成功
				UserWrapper.onActionResult(mUserEvdavan, UserWrapper.ACTION_RET_LOGIN_SUCCEED, "User login succeed");
            	break;
            case 1: // 失败
            default:
				UserWrapper.onActionResult(mUserEvdavan, UserWrapper.ACTION_RET_LOGIN_FAILED, "User login failed");
            	break;
            case 2: // 取消
				UserWrapper.onActionResult(mUserEvdavan, UserWrapper.ACTION_RET_LOGIN_FAILED, "User canceled");
            	break;
			}
		}
		
	}
}
