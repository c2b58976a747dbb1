/*
 * Builds the second guide step's view in code: a vertical LinearLayout holding one prompt
 * TextView. The GuideStep getters give its step number, placement and margins.
 */
package com.lorleria.phone.guide;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xsldx.shining.phone.flash.call.screen.R;

/**
 * Guide step 2: a single line of text with no animation, using the same GRAVITY_OUTSIDE as step 3.
 */
public class TextGuideStep implements GuideStep {

    @Override
    public View createView(LayoutInflater inflater) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(linearLayoutParams);

        TextView textView = new TextView(inflater.getContext());
        textView.setText(R.string.acb_apply_next_step);
        // Both are set to 1, so the prompt is held to exactly one line.
        textView.setLines(1);
        textView.setMaxLines(1);
        textView.setTextColor(inflater.getContext().getResources().getColor(R.color.cardview_light_background));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);

        layout.removeAllViews();
        layout.addView(textView);

        // Wrap-content params stop the vertical LinearLayout from stretching the text to the full
        // width.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textParams);

        return layout;
    }

    @Override
    public int getStepNumber() {
        return 2;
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
        // These margins are plain pixel values with no dp conversion, unlike LottieGuideStep,
        // because this class keeps no Context. The bottom margin is negative, 10 pixels.
        return -10;
    }
}
