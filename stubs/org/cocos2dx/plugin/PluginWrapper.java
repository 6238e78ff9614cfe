/*
 * Stand-in for cocos2d-x plugin-x's PluginWrapper (host program, not rebuilt here). It keeps the
 * context the game binds, creates a plug-in by class name with new X(Context) as the engine does,
 * and runs plug-in work on the main thread.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {

    private static Context sContext;
    private static GLSurfaceView sGLSurfaceView;
    private static Handler sMainThreadHandler;

    public static void init(Context context) {
        sContext = context;
        sMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public static void setGLSurfaceView(GLSurfaceView value) {
        sGLSurfaceView = value;
    }

    public static Object initPlugin(String classFullName) {
        try {
            Class<?> c = Class.forName(classFullName.replace('/', '.'));
            return c.getDeclaredConstructor(Context.class).newInstance(sContext);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void runOnMainThread(Runnable r) {
        sMainThreadHandler.post(r);
    }
}
