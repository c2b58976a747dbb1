/*
 * Shows a rounded, translucent grey badge that counts whole seconds down as "N SKIP" and calls a
 * listener when the time is up. The caller posts the view itself as a Runnable, and each run posts
 * itself again one second later until the deadline startTime + totalTime has passed. startTime,
 * remainingTime and totalTime carry the countdown from tick to tick, so all ticks go through the
 * view's own message queue.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lorleria.phone.util.AppUtils;

import java.util.Locale;

public class CountDownView extends AppCompatTextView implements Runnable {

    private long totalTime = 1000 * 10;
    /**
     * Zero means no countdown is running; the first tick sets it to the current time.
     */
    private long startTime;
    /**
     * Holds the milliseconds that are shown; each tick takes exactly 1000 off rather than reading
     * the clock.
     */
    private long remainingTime = 0;

    private OnCountDownOverListener overListener;

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupStyle(context);
    }

    private void setupStyle(Context context) {
        // One pixel radius fills all eight values, an x and y pair for each corner; the null inset
        // makes the shape a solid filled rectangle.
        int radius = AppUtils.dpToPx(context, 10f);
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape shape = new RoundRectShape(radii, null, null);

        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(Color.parseColor("#44444444"));
        drawable.getPaint().setStyle(Paint.Style.FILL);
        setBackgroundDrawable(drawable);

        int px = AppUtils.dpToPx(context, 10f);
        int py = AppUtils.dpToPx(context, 1f);
        setPadding(px, py, px, py);

        setTextColor(Color.WHITE);
    }

    /**
     * The deadline reads this value on each tick; the shown count takes it when a countdown starts.
     */
    public void setTotalTime(long time) {
        totalTime = time;
    }

    private void setCountDownTime(long time) {
        // Integer division truncates, so 9 999 ms shows "9 SKIP".
        this.setText(String.format(Locale.CHINESE, "%d SKIP", time / 1000));
    }

    private void notifyOver() {
        if (overListener != null) overListener.onCountDownOver();
    }

    @Override
    public void run() {
        // The first tick starts the countdown; the count gets one second more, as each tick takes
        // one off before showing it, e.g. 10 000 ms shows "10 SKIP" first.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            remainingTime = totalTime + 1000;
        }
        // Whether to go on is judged by the wall clock, not remainingTime: with totalTime 10 000
        // and a tick 3 s after start, offset is about 7 000.
        long offset = (startTime + totalTime) - System.currentTimeMillis();

        remainingTime -= 1000;
        setCountDownTime(remainingTime);

        if (offset > 0) {
            postDelayed(this, 1000);
        } else {
            // Drops any other pending post of this runnable, so a duplicate post cannot tick on
            // after the end.
            removeCallbacks(this);
            // Posting the view again starts a new countdown.
            startTime = 0;
            notifyOver();
        }
    }

    public void setOnCountDownOverListener(OnCountDownOverListener onCountDownOverListener) {
        this.overListener = onCountDownOverListener;
    }

    public interface OnCountDownOverListener {
        void onCountDownOver();
    }
}
