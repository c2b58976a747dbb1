/*
 * Supplies GuideOverlay with its first step: a vertical wrapper holding one square animation view
 * that loads right.json, takes its images from the images/ asset folder and loops from creation.
 * The step reports GRAVITY_OUTSIDE with zero margins, so the overlay puts the wrapper directly at
 * the edge of the hole.
 */
package com.lorleria.phone.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.lorleria.phone.util.AppUtils;

/**
 * Guide step 1 of the detail screens: a looping 60dp Lottie animation right against the apply
 * button; the text step (step 2) stacks beyond it.
 */
public class ApplyGuideStep implements GuideStep {

    @Override
    public View createView(LayoutInflater inflater) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // GuideOverlay replaces these params with wrap-content ones when it adds the wrapper, so
        // the wrapper ends up as wide as the 60 dp animation.
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LottieAnimationView animationView = new LottieAnimationView(inflater.getContext());
        animationView.setImageAssetsFolder("images/");
        animationView.setAnimation("right.json");
        animationView.loop(true);
        animationView.playAnimation();

        int size = AppUtils.dpToPx(inflater.getContext(), 60.0F);
        layout.addView(animationView, new LinearLayout.LayoutParams(size, size));
        return layout;
    }

    @Override
    public int getStepNumber() {
        // The lowest number, so GuideOverlay sorts this step first and stacks it nearest the
        // target.
        return 1;
    }

    @Override
    public int getGravity() {
        return GRAVITY_OUTSIDE;
    }

    @Override
    public int getMarginTop() {
        return 0;
    }

    @Override
    public int getMarginBottom() {
        return 0;
    }
}
