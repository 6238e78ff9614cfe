package com.tortatix.common_laohusdk;

import com.tortatix.sdk.core.param.InitParams;

import java.util.HashMap;

public class EvdavanInitParams extends InitParams {
	/**
	 * -1 means "not set"; the value reaches the platform unchanged through initAppInfo, so all
	 * three fields must be set first (getInitParams does this).
	 */
	private int evdavanAppId = -1;
	private String evdavanAppKey = null;
	private int evdavanChannelId = -1;
	
	public int getEvdavanAppId() {
		return evdavanAppId;
	}

	public void setEvdavanAppId(int evdavanAppId) {
		this.evdavanAppId = evdavanAppId;
	}

	public String getEvdavanAppKey() {
		return evdavanAppKey;
	}

	public void setEvdavanAppKey(String evdavanAppKey) {
		this.evdavanAppKey = evdavanAppKey;
	}

	public int getEvdavanChannelId() {
		return evdavanChannelId;
	}

	public void setEvdavanChannelId(int evdavanChannelId) {
		this.evdavanChannelId = evdavanChannelId;
	}

	@Override
	public HashMap<String, String> getExtraParams() {
		// Evdavan ids and key are not put in the extra params; EvdavanSDK reads them through the
		// getters instead.
		return new HashMap<String, String>();
	}

}
