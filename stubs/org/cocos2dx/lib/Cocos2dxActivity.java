/*
 * Stand-in for the cocos2d-x engine's activity (host program, not rebuilt here). It is a plain
 * Activity: no GL view, no native engine, no game scene. It lets the game activity run on a host
 * without the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
