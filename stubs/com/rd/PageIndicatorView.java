// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, not on Maven Central): a view
// that holds the ViewPager it is given and draws nothing.
package com.rd;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private ViewPager viewPager;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        // Only stored; nothing follows page changes.
        viewPager = pager;
    }
}
