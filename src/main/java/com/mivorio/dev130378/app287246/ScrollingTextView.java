package com.mivorio.dev130378.app287246;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView only runs marquee scrolling in a focused or selected view. Claiming focus permanently
 * keeps the text scrolling without real focus.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
	public ScrollingTextView(Context context) {
        super(context);
    }
    
    /**
     * Always reports the view as focused.
     */
    @Override
    public boolean isFocused() {
      return true;
    }

    /**
     * Passes only focus gains on to the superclass; focus losses are ignored.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
       // Ignoring focus losses keeps the superclass from stopping the marquee when focus moves
       // elsewhere.
       if (focused) {
          super.onFocusChanged(focused, direction, previouslyFocusedRect);
       }
    }

    /**
     * Passes only window focus gains on to the superclass; window focus losses are ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
       if (focused) {
          super.onWindowFocusChanged(focused);
       }
    }
    
    
}
