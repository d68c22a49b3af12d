package com.mivorio.dev130378.app287246;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that detaches its adapter when it is detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The superclass is detached first, then the adapter is removed and the existing views are
		// recycled, so the adapter holds no views of a window that is gone.
		super.onDetachedFromWindow();
		// Swap the adapter out so it gets detached from this view
		swapAdapter(null, true);
	}
}
