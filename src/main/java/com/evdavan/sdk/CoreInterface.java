/*
 * Holds int screen orientation modes, the two WEIXIN share targets that shareToWeixin switches on,
 * and the BIND types passed to bindThirdParty. EvdavanPlatform implements it so it can use them
 * unqualified.
 */
package com.evdavan.sdk;

public interface CoreInterface {
    public static final int SCREEN_ORIENTATION_LAND = 1;
    public static final int SCREEN_ORIENTATION_NO_SETTING = 0;
    public static final int SCREEN_ORIENTATION_PORT = 3;
    public static final int SCREEN_ORIENTATION_SENSOR_LAND = 2;
    public static final int SCREEN_ORIENTATION_SENSOR_PORT = 4;
    public static final short WEIXIN_SHARE_TO_COMMUNITY = 1;
    public static final short WEIXIN_SHARE_TO_FRIEND = 0;
    public static final short BIND_QZONE = 0;
	public static final short BIND_QQ_WEIBO = 1;
	public static final short BIND_SINA = 2;
}
