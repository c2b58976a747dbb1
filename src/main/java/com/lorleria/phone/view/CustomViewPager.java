/*
 * A ViewPager whose swiping stays off until setScrollEnabled(true) and whose page-change animation
 * length can be fixed. When swiping is off, both touch handlers return false so gestures pass to
 * other views, while setCurrentItem still changes pages in code. setScrollDuration puts a
 * DurationScroller into ViewPager's private mScroller field by reflection, and that scroller
 * ignores the durations it is asked for.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {

    private boolean scrollEnabled = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }


    public void setScrollDuration(int duration) {
        try {
            // The duration is static, so setting it on one pager changes every DurationScroller in
            // the process, and it is changed even if the reflection below fails.
            DurationScroller.duration = duration;
            // Reflection failures are swallowed, which leaves the stock scroller in place.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator interpolator = new AccelerateDecelerateInterpolator();
            Object scroller = new DurationScroller(getContext(), interpolator);
            mScroller.set(this, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false means the pager neither consumes nor acts on drags.
        if (scrollEnabled) return super.onTouchEvent(ev);
        else return false;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    /**
     * 可选地，添加自定义的scroller时长，默认是500ms。
     */
    public static class DurationScroller extends Scroller {

        private static int duration = 500;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The parameter shadows the field, so this.duration reads the shared static value and
            // the requested length is dropped.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting lets child views receive every touch while swiping is off.
        if (scrollEnabled) return super.onInterceptTouchEvent(ev);
        else return false;
    }
}
