/*
 * An ImageView whose height follows its width by a fixed width-to-height ratio.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class FixRatioImageView extends AppCompatImageView {

    /**
     * Width divided by height; 1 makes the view square.
     */
    private float ratio = 1;

    public FixRatioImageView(Context context) {
        super(context);
    }

    public FixRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height is ceil(width / ratio) and takes the width spec's mode: width 300 with ratio 1.5
        // gives 200. A ratio of zero or less keeps the parent's height spec.
        int heightSpec = ratio > 0 ? View.MeasureSpec.makeMeasureSpec((int) (Math.ceil(width / ratio)), View.MeasureSpec.getMode(widthMeasureSpec)) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
