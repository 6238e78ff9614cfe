package com.tortatix.common_laohusdk;

import com.tortatix.sdk.core.param.LoginParams;

import java.util.HashMap;

public class EvdavanLoginParams extends LoginParams {
	
	/**
	 * These match the cases in EvdavanSDK.EvdavanLogin. Any other value starts no login, and the login
	 * listener is never called.
	 */
	public static final int LOGIN_TYPE_GAME = 0;
	public static final int LOGIN_TYPE_TORTATIX = 1;
	public static final int LOGIN_TYPE_EVDAVAN = 2;
	
	private int mLoginType = LOGIN_TYPE_GAME;
	
    /**
     * 获得登录类型
     */
	public int getLoginType(){
		return mLoginType;
	}
	
	 /**
     * 设置登录类型
     */
	public void setLoginType(int loginType){
		mLoginType = loginType;
	}

	
	@Override
	public HashMap<String, String> getExtraParams() {
	    HashMap<String, String> params = new HashMap<String, String>();
	     
	     // channelUid and channelToken are filled by setBasicParams after the platform login
	     // succeeds, before LibCore.doLogin sends these params.
	     params.put("UID", channelUid);
	     params.put("platToken", channelToken);
	     return params;
	}
	
	 @Override
	    public String toString() {
	    	return  "MiLoginParams{" +
	                "UID" + channelUid +
	                "Session " + channelToken +
	                '}' + super.toString();
	    }
	     
}
