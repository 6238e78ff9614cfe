/*
 * Order parameters for this channel that add no extra fields; each call returns a new, empty map.
 */
package com.tortatix.common_laohusdk;

import com.tortatix.sdk.core.param.OrderParams;

import java.util.HashMap;

public class EvdavanOrderParams extends OrderParams {

	@Override
	public HashMap<String, String> getExtraParams() {
		return new HashMap<String, String>();
	}

}
