/*
 * A LinearLayout that paints a drawable over the system-window insets around its children. It
 * reads the same insetForeground attribute from the ScrimInsetsFrameLayout styleable, keeps
 * drawing off until fitSystemWindows stores the insets, and then paints four edge strips in draw.
 * The drawable's callback is set on attach and cleared on detach.
 */
package com.mivorio.dev130378.app287246;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	public interface OnInsetsCallback {

	}

	private Drawable scrimDrawable;

	private Rect lastInsets;
	private Rect scrimBounds = new Rect();

	@SuppressWarnings("unused")
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		
		if (a == null) {
			return;
		}

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		
		a.recycle();
		// Drawing stays off until insets arrive, so the scrim is not painted before then.
		setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		if (lastInsets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Offsets by the scroll position so the strips stay on the visible edges;
			// restoreToCount undoes it.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, lastInsets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - lastInsets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, lastInsets.top, lastInsets.left, height
					- lastInsets.bottom);
			// Side strips run between the top and bottom insets, e.g. from 63 to 1794 in a
			// 1920-high view with insets 63 and 126, so corners are painted once.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - lastInsets.right, lastInsets.top, width,
					height - lastInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy, so later changes to the caller's Rect do not alter the stored insets.
		lastInsets = new Rect(insets);
		
		setWillNotDraw(scrimDrawable == null); android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		
		// Returning true marks the insets consumed, and without the super call no padding is
		// applied for them.
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable ask this view for redraws only while attached.
			scrimDrawable.setCallback(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}
	
	public void setOnInsetsCallback(OnInsetsCallback callback) {
		insetsCallback = callback;
	}
	

}
