/*
 * Grid layout manager whose vertical scrolling can be switched on and off at runtime. The flag
 * starts false, so vertical scrolling stays disabled until setScrollEnabled(true) is called.
 */
package com.teltavik.gallerylib.ui.layoutmanagers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class CustomGridLayoutManager extends GridLayoutManager {

    private boolean isScrollEnabled;
    public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public void setScrollEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        // Both conditions must hold. With horizontal orientation the superclass returns false, so
        // setting the flag alone cannot make the grid scroll vertically.
        return isScrollEnabled && super.canScrollVertically();
    }
}
