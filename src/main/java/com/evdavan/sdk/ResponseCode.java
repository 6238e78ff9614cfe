/*
 * Integer result codes grouped by account update, login, order and share. Values repeat across
 * groups, so a code only has meaning together with the callback that delivered it; for example, 1
 * is both PLATFORM_LOGIN_SUCCESS and PLATFORM_SHARE_FAIL.
 */
package com.evdavan.sdk;

public class ResponseCode implements Proguard{

	public static final int PLATFORM_ACCOUNT_UPDATE_FAIL = 1;
	public static final int PLATFORM_ACCOUNT_UPDATE_SUCCESS = 0;
	public static final int PLATFORM_ERROR = -1;
	public static final int PLATFORM_HIDDEN = 4;
	public static final int PLATFORM_LOGIN_CANCEL = 3;
	public static final int PLATFORM_LOGIN_FAIL = 2;
	public static final int PLATFORM_LOGIN_SUCCESS = 1;
	public static final int PLATFORM_LOGOUT = 5;
	public static final int PLATFORM_ORDER_FAIL = 1;
	public static final int PLATFORM_ORDER_INVALID_ORDERNUM = 2;
	public static final int PLATFORM_ORDER_SUCCESS = 0;
	public static final int PLATFORM_SHARE_FAIL = 1;
	public static final int PLATFORM_SHARE_SUCCESS = 0;

}
