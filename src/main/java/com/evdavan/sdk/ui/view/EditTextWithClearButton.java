/*
 * Adds a clear button to an EditText, drawn as the right compound drawable and shown only while
 * the field has focus and holds text. Text changes and focus changes both call manageClearButton,
 * which adds or removes the drawable. A tap lifted over the drawable's area empties the field. The
 * left, top and bottom compound drawables are kept as they are.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextWithClearButton extends EditText {
	private Drawable mDrawable;
	private Context mContext;

	public EditTextWithClearButton(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public EditTextWithClearButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public EditTextWithClearButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		// setCompoundDrawables uses the drawable's own bounds, so they are set to its intrinsic
		// size here before it is ever attached.
		mDrawable = getResources().getDrawable(getResId("lib_clear_edit", "drawable"));

		mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
				mDrawable.getIntrinsicHeight());

		// Runs once at construction so the initial state follows the rule; for example, a new
		// unfocused field starts without the button.
		manageClearButton();

		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				EditText et = EditTextWithClearButton.this;

				// Index 2 is the right drawable. When it is absent, a tap is not treated as a
				// clear.
				if (et.getCompoundDrawables()[2] == null)
					return false;

				if (event.getAction() != MotionEvent.ACTION_UP)
					return false;

				// The hit area is a strip as wide as the drawable, left of the right padding. For
				// example, width 600, padding 20 and a 48 px drawable clear on any x above 532.
				if (event.getX() > et.getWidth() - et.getPaddingRight()
						- mDrawable.getIntrinsicWidth()) {
					et.setText("");
					removeClearButton();
				}

				// Returning false lets the normal EditText touch handling run as well.
				return false;
			}
		});

		this.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				manageClearButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		this.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				manageClearButton();
			}
		});
	}

	private void manageClearButton() {
		// An empty field or a field without focus hides the button. Otherwise it is shown.
		if (this.getText().toString().equals("") || !isFocused())
			removeClearButton();
		else
			addClearButton();
	}

	protected void addClearButton() {
		this.setCompoundDrawables(this.getCompoundDrawables()[0],
				this.getCompoundDrawables()[1], mDrawable,
				this.getCompoundDrawables()[3]);
	}

	protected int getResId(String name, String defType) {
		return getResources().getIdentifier(name, defType, mContext.getPackageName());
	}
	
	protected void removeClearButton() {
		this.setCompoundDrawables(this.getCompoundDrawables()[0],
				this.getCompoundDrawables()[1], null,
				this.getCompoundDrawables()[3]);
	}

}
