/*
 * Every page width the ViewPager asks for comes from fixedPageWidth, which reports 1f, meaning a
 * full-width page, unless a subclass overrides it.
 */
package com.cyrobex.tdlink.hm.view;

import androidx.viewpager.widget.PagerAdapter;

public abstract class PageWidthPagerAdapter extends PagerAdapter {

    @Override
    public float getPageWidth(int position) {
        return fixedPageWidth(position);
    }

    public float fixedPageWidth(int position) {
        return 1f;
    }

}
