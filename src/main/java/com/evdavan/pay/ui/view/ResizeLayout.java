/*
 * A RelativeLayout that forwards every onSizeChanged to a single listener after updating itself.
 * Setting a new listener replaces the old one, and null removes it.
 */
package com.evdavan.pay.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the pay screens; tells its listener when its size changes (the soft keyboard opens or closes).
 */
public class ResizeLayout extends RelativeLayout {

	private OnResizeListener onResizeListener;

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener onResizeListener) {
		this.onResizeListener = onResizeListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Size changes that happen before a listener is set are not reported later.
		if (onResizeListener != null) {
			onResizeListener.onResize(w, h, oldw, oldh);
		}
	}

	public interface OnResizeListener {
		void onResize(int w, int h, int oldw, int oldh);
	}
}
