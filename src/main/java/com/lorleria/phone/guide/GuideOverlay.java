/*
 * show attaches the overlay to the activity's content frame, and the constructor sorts the steps
 * by number and adds one child view per step. Each layout pass finds the target's position
 * relative to the overlay, rebuilds the dim path with a padded rounded hole and places the step
 * views; onDraw only fills that path. The global layout listener, registered while the overlay is
 * attached, lays it out again when the target's bounds change. Touches are tested against the
 * hole, and a tap counts only when both down and up fall inside it.
 */
package com.lorleria.phone.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.lorleria.phone.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * First-run guide: a dimmed layer over the activity's content with a clear hole over the target
 * view and the steps' views placed against it. Every touch stops here; a tap on the target removes
 * the overlay and reports it to the listener, back removes it without a report.
 */
public class GuideOverlay extends FrameLayout {

    public interface GuideListener {
        /** The target was tapped; the overlay is already gone. */
        void onGuideClick();
    }

    /**
     * About 70% opaque black: the alpha byte 0xB3 is 179 of 255.
     */
    private static final int DIM_COLOR = 0xB3000000;

    private final View target;
    private final GuideListener listener;
    private final List<GuideStep> steps;
    private final List<View> stepViews = new ArrayList<View>();
    private final Rect targetRect = new Rect();
    private final RectF holeRect = new RectF();
    private final Path dimPath = new Path();
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int holePadding;
    /**
     * Recorded on ACTION_DOWN, so a drag that starts outside the hole and ends inside it is not a
     * tap.
     */
    private boolean downOnTarget;

    // Follows the target when the screen under the overlay is laid out again.
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The old bounds are copied first because updateTargetRect overwrites targetRect in
            // place; a layout is requested only when the bounds really change, so the layout this
            // triggers does not trigger another.
            Rect old = new Rect(targetRect);
            updateTargetRect();
            if (!old.equals(targetRect)) {
                requestLayout();
            }
        }
    };

    /**
     * Adds the overlay over the activity's content; nothing is shown without a target (for
     * example a list that has no cell yet).
     */
    public static GuideOverlay show(Activity activity, GuideListener listener, View target, List<GuideStep> steps) {
        if (activity == null || activity.isFinishing() || target == null) {
            return null;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        GuideOverlay overlay = new GuideOverlay(activity, listener, target, steps);
        content.addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Focus lets dispatchKeyEvent see the back key before the activity does.
        overlay.requestFocus();
        return overlay;
    }

    private GuideOverlay(Context context, GuideListener listener, View target, List<GuideStep> steps) {
        super(context);
        this.listener = listener;
        this.target = target;
        // The list is copied before sorting, so the caller's list keeps its order; steps must not
        // be null.
        this.steps = new ArrayList<GuideStep>(steps);
        Collections.sort(this.steps, new Comparator<GuideStep>() {
            @Override
            public int compare(GuideStep a, GuideStep b) {
                return a.getStepNumber() - b.getStepNumber();
            }
        });
        // A ViewGroup skips onDraw by default; without this the dim layer is not drawn.
        setWillNotDraw(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        holePadding = AppUtils.dpToPx(context, 4.0F);
        dimPaint.setColor(DIM_COLOR);
        // With even-odd fill, the rounded rectangle inside the full rectangle is left unfilled,
        // and that is the clear hole.
        dimPath.setFillType(Path.FillType.EVEN_ODD);

        LayoutInflater inflater = LayoutInflater.from(context);
        for (GuideStep step : this.steps) {
            View view = step.createView(inflater);
            stepViews.add(view);
            // Wrapped, so the view can be centred on the target.
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    private void updateTargetRect() {
        int[] self = new int[2];
        int[] loc = new int[2];
        getLocationInWindow(self);
        target.getLocationInWindow(loc);
        // Both positions are window coordinates, so their difference places the target in the
        // overlay's own coordinates even though the target sits elsewhere in the view tree.
        // Example: a target at (40, 300) and an overlay at (0, 75) give left 40 and top 225.
        int left = loc[0] - self[0];
        int top = loc[1] - self[1];
        targetRect.set(left, top, left + target.getWidth(), top + target.getHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * FrameLayout's own placement of children is not called; every step view is placed by hand
     * from the size FrameLayout measured for it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        updateTargetRect();
        int width = r - l;
        int height = b - t;
        holeRect.set(targetRect.left - holePadding, targetRect.top - holePadding,
                targetRect.right + holePadding, targetRect.bottom + holePadding);
        dimPath.reset();
        dimPath.addRect(0, 0, width, height, Path.Direction.CW);
        // The corner radius is twice the padding, 8 dp for the 4 dp padding.
        dimPath.addRoundRect(holeRect, holePadding * 2, holePadding * 2, Path.Direction.CW);

        // Example with an overlay 1600 px high: a target centred at y 500 sends the outside steps
        // below the hole, one centred at 900 sends them above it.
        boolean below = targetRect.centerY() < height / 2;
        int aboveCursor = (int) holeRect.top;
        int belowCursor = (int) holeRect.bottom;
        for (int i = 0; i < steps.size(); i++) {
            GuideStep step = steps.get(i);
            View view = stepViews.get(i);
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            int top;
            if (step.getGravity() != GuideStep.GRAVITY_OUTSIDE) {
                top = targetRect.centerY() - h / 2 + step.getMarginTop() - step.getMarginBottom();
            } else if (below) {
                // The cursor moves down past each step and its bottom margin. Example: with the
                // hole's bottom at 400, a step 60 high with margins 10 and 5 gets top 410, and the
                // next step starts from 475.
                top = belowCursor + step.getMarginTop();
                belowCursor = top + h + step.getMarginBottom();
            } else {
                // Mirror of the case below: the cursor moves up past each step and its top margin,
                // so each later step stacks further from the hole.
                top = aboveCursor - step.getMarginBottom() - h;
                aboveCursor = top - step.getMarginTop();
            }
            // Centred on the target and kept inside the overlay.
            int left = Math.max(0, Math.min(targetRect.centerX() - w / 2, width - w));
            top = Math.max(0, Math.min(top, height - h));
            view.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(dimPath, dimPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap area is the padded hole, not the target's exact bounds.
        boolean onTarget = holeRect.contains(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downOnTarget = onTarget;
                break;
            case MotionEvent.ACTION_UP:
                if (downOnTarget && onTarget) {
                    performClick();
                }
                downOnTarget = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                downOnTarget = false;
                break;
            default:
                break;
        }
        // The screen under the guide gets no touch while it shows.
        return true;
    }

    /** A click on the overlay is a click on its target. */
    @Override
    public boolean performClick() {
        super.performClick();
        dismiss();
        if (listener != null) {
            listener.onGuideClick();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up of back are consumed, so the activity sees neither; the overlay
        // is removed only on the up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
