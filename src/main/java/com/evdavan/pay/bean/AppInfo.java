/*
 * Holds the app id, key and channel id written by PaySdk.setAppInfo; the key starts as an empty
 * string, but setAppKey stores null if given null.
 */
package com.evdavan.pay.bean;

public class AppInfo {
	
	private int appId;
	private String appKey = "";
	private int channelId;

	public int getAppId(){
		
		return this.appId;
	}
	
	public String getAppKey(){
		
		return this.appKey;
	}
	
	public int getChannelId(){
		
		return this.channelId;
	}
	
	public void setAppId(int appId){
		
		this.appId = appId;
	}
	
	public void setAppKey(String appKey){
		
		this.appKey = appKey;
	}
	
	public void setChannelId(int channelId){
		
		this.channelId = channelId;
	}

    @Override
    public String toString() {
        return "AppInfo{" +
                "appId=" + this.appId +
                ", appKey='" + this.appKey + '\'' +
                ", channelId=" + this.channelId +
                '}';
    }
}
