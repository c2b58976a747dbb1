/*
 * Shows a two-page swipeable guide and records that it has been seen by setting
 * "welcome_first_open" to true. A left fling of at least a quarter of the screen width on the last
 * page finishes it with a fade, and leaving the screen in any way also marks it seen and finishes.
 * A GestureDetector sees each touch before the pager does, and the pager listener updates
 * currentPage so the fling check knows when the last page is showing.
 */
package com.lorleria.phone.act;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorleria.phone.adapter.ViewPagerAdapter;
import com.lorleria.phone.base.BaseFragActivity;
import com.lorleria.phone.util.AppUtils;
import com.xsldx.shining.phone.flash.call.screen.R;

import java.util.ArrayList;
import java.util.List;

public class WelcomeGuideActivity extends BaseFragActivity {

    // 存放引导页面的数组
    private static final int[] guideLayouts = new int[]{
            R.layout.welcome_guide_view1,
            R.layout.welcome_guide_view2
    };

    // 当前显示的页索引
    private int currentPage = 0;

    private ViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;
    // 过渡页列表
    private List<View> pages;

    private float pageOffset = 0;
    public GestureDetector gestureDetector;
    private int swipeThreshold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 设置View
        setContentView(R.layout.activity_guide);

        // 初始化控件
        // 实例化过渡页List和ViewPager
        pages = new ArrayList<View>();
        for (int layoutId : guideLayouts) {
            View pageView = LayoutInflater.from(this).inflate(layoutId, null);
            pages.add(pageView);
        }
        viewPager = findViewById(R.id.vp_guide);

        pagerAdapter = new ViewPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        // This listener is what updates currentPage; without it the fling check would never see
        // the last page.
        viewPager.setOnPageChangeListener(new PageChangeListener());

        // 初始化手势监听器
        initGestureDetector();

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // A quarter of the screen width: 270 px on a 1080 px wide display.
        swipeThreshold = metric.widthPixels / 4;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, such as pressing Home, counts as done: the flag is set and the activity
        // finishes, so the guide is never resumed later.
        AppUtils.putBoolean(this, "welcome_first_open", true);
        this.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void finishGuide() {
        AppUtils.putBoolean(this, "welcome_first_open", true);
        this.finish();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (currentPage == guideLayouts.length - 1) {
                    // Positive when the finger moved left: starting at x 900 and ending at 600
                    // gives 300, which finishes the guide on a 1080 px screen, where the threshold
                    // is 270.
                    float distanceOffset = e1.getRawX() - e2.getRawX();
                    if (distanceOffset >= swipeThreshold) {
                        finishGuide();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector takes the event as a finishing fling, the event is turned into a
        // cancel before dispatch, so the pager drops the gesture instead of acting on it.
        if (gestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

    // 监听ViewPager滑动状态
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
