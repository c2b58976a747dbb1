package com.lorleria.phone.guide;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One piece of a first-run guide: a view that GuideOverlay places against the highlighted target.
 */
public interface GuideStep {

    /**
     * Beside the target, outside its highlight: under it when the target sits in the top half of
     * the overlay, above it otherwise.
     */
    int GRAVITY_OUTSIDE = 32;

    /**
     * Called once, while the overlay is built; the view is added as wrap_content, so its measured
     * size sets where it goes.
     */
    View createView(LayoutInflater inflater);

    /**
     * Steps on the same side of the target are stacked in this order, the lowest number nearest
     * the target.
     */
    int getStepNumber();

    /** GRAVITY_OUTSIDE places the step beside the target; any other value centres it on the target. */
    int getGravity();

    /** Space above the step's view, in pixels; may be negative. */
    int getMarginTop();

    /** Space below the step's view, in pixels; may be negative. */
    int getMarginBottom();
}
