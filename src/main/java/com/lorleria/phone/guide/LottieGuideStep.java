/*
 * Builds the third guide step's view in code: a vertical LinearLayout holding a prompt TextView
 * above a Lottie animation from the app's assets. The GuideStep getters report its margins, step
 * number and placement.
 */
package com.lorleria.phone.guide;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.lorleria.phone.util.AppUtils;
import com.xsldx.shining.phone.flash.call.screen.R;

/**
 * Guide step 3: a two-line prompt above a looping 60dp Lottie animation, placed with GRAVITY_OUTSIDE
 * and a 5dp top and 45dp bottom margin.
 */
public class LottieGuideStep implements GuideStep {

    /**
     * Used only to convert the margins; createView takes its context from the inflater instead.
     */
    private Context context;

    public LottieGuideStep(Context context) {
        this.context = context;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(linearLayoutParams);

        TextView textView = new TextView(inflater.getContext());
        textView.setText(R.string.acb_try_to_apply);
        // Setting both lines and max lines to 2 gives the text a fixed two-line height even when
        // the text is shorter.
        textView.setLines(2);
        textView.setMaxLines(2);
        textView.setTextColor(inflater.getContext().getResources().getColor(R.color.cardview_light_background));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);

        LottieAnimationView animationView = new LottieAnimationView(inflater.getContext());
        // Lottie looks in this assets folder for any images the animation JSON refers to, and
        // "right.json" itself is loaded from assets.
        animationView.setImageAssetsFolder("images/");
        animationView.setAnimation("right.json");
        animationView.loop(true);
        // The animation starts looping as soon as the view is built, before the view is attached.
        animationView.playAnimation();

        layout.removeAllViews();
        layout.addView(textView);
        layout.addView(animationView);

        // addView has just given the animation view default LayoutParams, so they must be read
        // after adding it; before that this would return null.
        ViewGroup.LayoutParams layoutParams = animationView.getLayoutParams();
        layoutParams.width = AppUtils.dpToPx(inflater.getContext(), 60.0F);
        layoutParams.height = AppUtils.dpToPx(inflater.getContext(), 60.0F);
        animationView.setLayoutParams(layoutParams);

        // Without these, the vertical LinearLayout's default params would stretch the text to the
        // full width.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textParams);

        return layout;
    }

    @Override
    public int getMarginTop() {
        return AppUtils.dpToPx(context, 5.0F);
    }

    @Override
    public int getMarginBottom() {
        return AppUtils.dpToPx(context, 45.0F);
    }

    @Override
    public int getStepNumber() {
        return 3;
    }

    @Override
    public int getGravity() {
        return GRAVITY_OUTSIDE;
    }
}
