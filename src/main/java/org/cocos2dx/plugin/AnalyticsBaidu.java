/*
 * Adapts Baidu statistics to the Cocos2d-x InterfaceAnalytics plugin API. Only setChannle does any
 * work, passing the channel id to StatService with the stored context; every interface method is
 * empty and both version getters return null, so session, event and error calls from the game have
 * no effect here.
 */
package org.cocos2dx.plugin;

import android.content.Context;

import com.baidu.mobstat.StatService;

import java.util.Hashtable;

public class AnalyticsBaidu  implements InterfaceAnalytics {
    
    protected static String TAG = "AnalyticsBaidu";
    private Context mContext   = null;
 
    /**
     * The context is kept only for setChannle.
     */
    public AnalyticsBaidu(Context pContext){
        this.mContext = pContext;
    }
    
    /**
     * Not one of the overridden interface methods; the final true argument is passed through to
     * StatService unchanged.
     */
    public void setChannle(String channleId) {
        StatService.setAppChannel(this.mContext, channleId, true);
    }
    
    @Override
    public void startSession(String appKey) {
    }

    @Override
    public void stopSession() {
    }

    @Override
    public void setSessionContinueMillis(int millis) {
    }

    @Override
    public void setCaptureUncaughtException(boolean isEnabled) {
    }

    @Override
    public void setDebugMode(boolean isDebugMode) {
    }

    @Override
    public void logError(String errorId, String message) {
    }

    @Override
    public void logEvent(String eventId) {
    }

    @Override
    public void logEvent(String eventId, Hashtable<String, String> paramMap) {
    }

    @Override
    public void logTimedEventBegin(String eventId) {
    }

    @Override
    public void logTimedEventEnd(String eventId) {
    }

      
    @Override
    public String getSDKVersion() {
    	return null;
    }
    
    @Override
    public String getPluginVersion() {
        return null;
    }
}
