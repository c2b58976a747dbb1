package com.lorleria.phone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * ScrollPickerView of texts: each item is drawn centred in its row, line by line, the selected one
 * larger and in full white.
 */
public class StringScrollPicker extends ScrollPickerView<CharSequence> {

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;
    private final float selectedTextSize;

    public StringScrollPicker(Context context) {
        this(context, null);
    }

    public StringScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        // Sizes in sp follow the user's font scale.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        selectedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics());
    }

    @Override
    protected void drawItem(Canvas canvas, CharSequence item, int relative, float top, float itemHeight) {
        boolean selected = relative == 0;
        // A null item is shown as the text "null".
        String[] lines = String.valueOf(item).split("\n");
        // Shrunk when the lines would not fit the row.
        paint.setTextSize(Math.min(selected ? selectedTextSize : textSize, itemHeight / (lines.length * 1.2f)));
        // Unselected items are white at 0x99 alpha, about 60 percent.
        paint.setColor(selected ? Color.WHITE : 0x99FFFFFF);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // The block of lines is centred in the row.
        float baseline = top + (itemHeight - lineHeight * lines.length) / 2 - fm.ascent;
        for (String line : lines) {
            // With centre alignment, x is the middle of the view.
            canvas.drawText(line, getWidth() / 2f, baseline, paint);
            baseline += lineHeight;
        }
    }
}
