/*
 * Passes the width spec as both measure specs, so FrameLayout always measures this view as tall as
 * it is wide; a 200 px wide slot yields a 200 px square.
 */
package com.dallera.wearstore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Its height always equals its width.
 */
public final class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
