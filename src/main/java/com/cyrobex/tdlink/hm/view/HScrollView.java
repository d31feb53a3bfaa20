package com.cyrobex.tdlink.hm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import app.listener.ScrollViewListener;

/**
 * A HorizontalScrollView that tells its listener when it lays out and when it
 * scrolls, so that the chart inside and the views beside it can follow.
 */
public class HScrollView extends HorizontalScrollView {

    private ScrollViewListener scrollViewListener;

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollViewListener != null) {
            scrollViewListener.layoutChart(changed, l, t, r, b);
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
