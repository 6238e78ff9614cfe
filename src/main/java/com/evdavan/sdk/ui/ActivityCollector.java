/*
 * Keeps a process-wide set of live activities in an eagerly created singleton. Activities join on
 * register and leave on unregister. finishAll calls finish on every tracked activity and then
 * empties the set.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;

import java.util.HashSet;
import java.util.Iterator;

public final class ActivityCollector {
	private static final ActivityCollector instance;
	private HashSet<Activity> activities;

	static {
		instance = new ActivityCollector();
	}

	private ActivityCollector() {
		this.activities = new HashSet<Activity>();
	}

	public static ActivityCollector getInstance() {
		return instance;
	}

	public final void register(Activity activity) {
		this.activities.add(activity);
	}

	public final void finishAll() {
		Iterator<Activity> iterator = this.activities.iterator();
		while (iterator.hasNext()) {
			iterator.next().finish();
		}
		// After the clear, unregister calls made by the finishing activities find nothing left to
		// remove.
		this.activities.clear();
	}

	public final void unregister(Activity activity) {
		this.activities.remove(activity);
	}
}
