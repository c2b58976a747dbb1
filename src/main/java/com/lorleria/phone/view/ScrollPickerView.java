package com.lorleria.phone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker over a list that wraps around: the selected item sits in the middle of
 * VISIBLE_ITEM_COUNT rows. Dragging or flinging moves the items, each item passing the middle
 * reports onScroll, and when the wheel comes to rest on an item its position goes to the
 * OnItemSelectedListener. Subclasses draw the items.
 */
public abstract class ScrollPickerView<T> extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(ScrollPickerView scrollPickerView, int position);
    }

    public interface OnScrollListener {
        void onScroll();
    }

    /**
     * The view's height is split into this many equal rows.
     */
    private static final int VISIBLE_ITEM_COUNT = 3;
    /**
     * The settle animation's length in milliseconds.
     */
    private static final int SETTLE_DURATION = 200;

    private final List<T> data = new ArrayList<T>();
    private int selectedPosition = 0;
    // Distance in pixels the items are moved from their resting place, kept within half an item.
    private float moveLength = 0;
    private float lastY;
    private int lastScrollerY;
    private boolean flinging;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int minFlingVelocity;
    private OnItemSelectedListener selectedListener;
    private OnScrollListener scrollListener;

    // One frame of a fling or a settle; a finished fling settles, a finished settle reports.
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                // Scroller positions count from 0 at the start, so only the change since the last
                // frame is applied. lastScrollerY is reset to 0 before each start.
                moveBy(y - lastScrollerY);
                lastScrollerY = y;
                ViewCompat.postOnAnimation(ScrollPickerView.this, this);
            } else if (flinging) {
                flinging = false;
                // A finished fling leaves the items between rows, so the wheel settles from
                // wherever moveLength ended.
                settle();
            } else {
                // Rounding in settle can leave a fraction, e.g. moveLength 12.4 is moved by -12.
                // Zeroing it puts the item exactly in place.
                moveLength = 0;
                invalidate();
                // Selection is reported only here, once a settle finishes. stopScroll cancels a
                // scroll without any report.
                notifySelected();
            }
        }
    };

    public ScrollPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /** Draws one item whose row starts at top; relative is its distance in rows from the middle. */
    protected abstract void drawItem(Canvas canvas, T item, int relative, float top, float itemHeight);

    /** Shows the items with the middle one selected, so the list shows equally above and below it. */
    public void setData(List<T> list) {
        // Pending frames are cancelled first so they cannot move the new list.
        stopScroll();
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        // With 5 items the selection starts at 2. An empty list gives 0, and drawing and moving
        // then do nothing.
        selectedPosition = data.size() / 2;
        moveLength = 0;
        invalidate();
    }

    public void setOnSelectedListener(OnItemSelectedListener listener) {
        this.selectedListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    private int wrap(int position) {
        int size = data.size();
        // The double modulo keeps negative positions in range: -1 with 5 items gives 4. Callers
        // check for an empty list first, since a size of 0 would throw ArithmeticException.
        return ((position % size) + size) % size;
    }

    private float getItemHeight() {
        return getHeight() / (float) VISIBLE_ITEM_COUNT;
    }

    private void notifySelected() {
        if (selectedListener != null) {
            selectedListener.onItemSelected(this, selectedPosition);
        }
    }

    private void moveBy(float dy) {
        float itemHeight = getItemHeight();
        // Before layout the height is 0, so there is no row size to move by.
        if (data.isEmpty() || itemHeight <= 0) {
            return;
        }
        moveLength += dy;
        // Moving down brings the items above into the middle, moving up the ones below.
        while (moveLength > itemHeight / 2) {
            // Example: with itemHeight 60, a moveLength of 70 becomes 10 and the item above
            // becomes selected.
            moveLength -= itemHeight;
            selectedPosition = wrap(selectedPosition - 1);
            // onScroll fires once per row crossing the middle, so a fast drag can fire it several
            // times in one move.
            if (scrollListener != null) scrollListener.onScroll();
        }
        while (moveLength < -itemHeight / 2) {
            moveLength += itemHeight;
            selectedPosition = wrap(selectedPosition + 1);
            if (scrollListener != null) scrollListener.onScroll();
        }
        invalidate();
    }

    private void stopScroll() {
        removeCallbacks(scrollStep);
        // forceFinished makes computeScrollOffset report the scroll as done, even if a frame is
        // still pending.
        scroller.forceFinished(true);
        flinging = false;
    }

    private void settle() {
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, Math.round(-moveLength), SETTLE_DURATION);
        ViewCompat.postOnAnimation(this, scrollStep);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false with no items lets the parent handle the touch.
        if (data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            // One tracker serves the whole gesture; it is released on UP or CANCEL.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                lastY = event.getY();
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveBy(event.getY() - lastY);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 1000 gives pixels per second, the same unit as the minimum fling velocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > minFlingVelocity) {
                    flinging = true;
                    lastScrollerY = 0;
                    // Bounds at half the int range leave the fling practically unbounded, since
                    // the list wraps.
                    scroller.fling(0, 0, 0, (int) velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                    ViewCompat.postOnAnimation(this, scrollStep);
                } else {
                    settle();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached view keeps no posted frame and no running scroller.
        stopScroll();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        if (data.isEmpty() || itemHeight <= 0) {
            return;
        }
        // Example: height 300 gives rows of 100, and the middle row starts at 100.
        float middleTop = (getHeight() - itemHeight) / 2;
        // One row more than half on each side, so rows sliding in are drawn too.
        int half = VISIBLE_ITEM_COUNT / 2 + 1;
        for (int i = -half; i <= half; i++) {
            // Every row is shifted by moveLength, so the rows slide together while dragging.
            drawItem(canvas, data.get(wrap(selectedPosition + i)), i, middleTop + i * itemHeight + moveLength, itemHeight);
        }
    }
}
