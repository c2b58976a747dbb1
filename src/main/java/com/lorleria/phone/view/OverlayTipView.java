/*
 * A text view that calls AppUtils.handleFloat with its context and 0 when tapped. Each constructor
 * registers the view as its own click listener, so the tap works whether the view is built in code
 * or inflated.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.lorleria.phone.util.AppUtils;

public class OverlayTipView extends AppCompatTextView implements View.OnClickListener {


    public OverlayTipView(Context context) {
        super(context);
        initClickListener();
    }

    public OverlayTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClickListener();
    }

    public OverlayTipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClickListener();
    }

    private void initClickListener() {
        setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored; the call always passes this view's context and 0.
        AppUtils.handleFloat(getContext(), 0);
    }
}
