/*
 * Keeps one app-wide set of live activities so that finishAll can finish every registered screen
 * at once; each activity must be added when it is created and removed when it is done, or the set
 * keeps holding it.
 */
package com.evdavan.pay.ui;

import android.app.Activity;

import java.util.HashSet;

/**
 * 为做关闭操作，所有界面activity需要添加到此栈中管理生命周期
 * */
public final class ActivityStack {
	private static final ActivityStack instance = new ActivityStack();
	
	private HashSet<Activity> activities = new HashSet<Activity>();
	
	private ActivityStack(){
		
	}
	
	public static ActivityStack getInstance(){
		return instance;
	}
	
	public final void addActivity(Activity activity){
		activities.add(activity);
	}
	
	public final void finishAll(){
		for(Activity a:activities){
			a.finish();
		}
		activities.clear();
	}
	
	public final void removeActivity(Activity activity){
		activities.remove(activity);
	}
}
