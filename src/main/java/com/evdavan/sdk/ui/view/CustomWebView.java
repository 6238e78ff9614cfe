/*
 * Detects a rightward horizontal swipe across the WebView and calls a listener's finish when the
 * swipe is long enough. setGobackWidth sets the minimum distance; its default of 0 disables the
 * check. setGoBackListener sets the callback.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	private int startX;
	private int startY;
	private int mWidth;
	private onGoBackListener mGoBackListener;

	public interface onGoBackListener {
		void finish();
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only the press and lift points are compared, and moves in between are ignored. Every
		// event still goes on to WebView's own handling.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startX = (int) ev.getX();
			startY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			int movex = (int) ev.getX();
			int movey = (int) ev.getY();
			int distanceX = movex - startX;
			// Fires only for a rightward swipe longer than mWidth that moved more sideways than
			// vertically. For example, with mWidth 200, a press at (50,300) and a lift at
			// (300,320) give distanceX 250 and diff 230, so finish runs.
			int diff = Math.abs(movex - startX) - Math.abs(movey - startY);
			if ((mWidth > 0) && ((distanceX) > mWidth) && (diff > 0)
					&& mGoBackListener != null) {
				mGoBackListener.finish();
			}
			startX = 0;
			startY = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void setGoBackListener(onGoBackListener listener) {
		mGoBackListener = listener;
	}

	public void setGobackWidth(int width) {
		this.mWidth = width;
	}
}
