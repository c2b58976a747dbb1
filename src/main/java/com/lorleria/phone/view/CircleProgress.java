/*
 * Draws a circular progress ring with a percentage label in the middle and up to two hint lines
 * above and below it. onDraw works within a square whose side is the smaller of width and height,
 * anchored at the top-left. A light grey full circle is drawn first, then a colored arc clockwise
 * from 12 o'clock for the completed share. setProgress redraws at once, while the hint setters and
 * setMaxProgress only take effect on the next draw.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lorleria.phone.util.AppUtils;

public class CircleProgress extends View {

	private int maxProgress = 100;
	private int progress = 0;
	private int strokeWidth = 2;
	private int textStrokeWidth = 3;
	private int		progressColor	= 0;

	private final RectF arcRect = new RectF();
	private final Paint paint = new Paint();

	private String	hintText1;
	private String	hintText2;

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokeWidth = AppUtils.dpToPx(getContext(), 1.2f);
		textStrokeWidth = AppUtils.dpToPx(getContext(), 1.5f);
		progressColor = Color.argb(0xFF, 0x0F, 0xA2, 0xFF);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();

		// Everything is laid out in the top-left square of the view, so a non-square view leaves
		// space on the right or at the bottom.
		if (w != h) {
			w = h = Math.min(w, h);
		}
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(0xE9, 0xE9, 0xE9));
		canvas.drawColor(Color.TRANSPARENT);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		// Insetting by the stroke width keeps the ring's stroke inside the square.
		arcRect.left = strokeWidth;
		arcRect.top = strokeWidth;
		arcRect.right = w - strokeWidth;
		arcRect.bottom = h - strokeWidth;
		canvas.drawArc(arcRect, -90, 360, false, paint);

		paint.setColor(progressColor);
		// The sweep is the share of maxProgress in degrees. For example, progress 25 of 100 gives
		// a 90-degree arc from the top.
		canvas.drawArc(arcRect, -90, progress / (float) maxProgress * 360, false, paint);

		paint.setStrokeWidth(textStrokeWidth);
		// The label shows the raw progress value followed by %, and maxProgress does not affect
		// it.
		String txt = progress + "%";
		int textWidth;
		int textHeight;

		// set progress text
		textHeight = h / 3;
		paint.setTextSize(textHeight);
		textWidth = (int) paint.measureText(txt, 0, txt.length());
		paint.setStyle(Paint.Style.FILL);
		// The text is sized at a third of the square. It is centred horizontally and its baseline
		// is lowered by half the text size, minus half the descent, to centre it vertically.
		canvas.drawText(txt, w / 2 - textWidth / 2, h / 2 + textHeight / 2 - paint.descent() / 2, paint);

		// set text hint
		if (!TextUtils.isEmpty(hintText1)) {
			paint.setStrokeWidth(textStrokeWidth);
			txt = hintText1;
			textHeight = h / 8;
			paint.setTextSize(textHeight);
			paint.setColor(Color.rgb(0x99, 0x99, 0x99));
			textWidth = (int) paint.measureText(txt, 0, txt.length());
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(txt, w / 2 - textWidth / 2, h / 4 + textHeight / 2, paint);
		}
		
		// No color is set here, so this line is grey when hintText1 was drawn and the progress
		// color otherwise.
		if (!TextUtils.isEmpty(hintText2)) {
			paint.setStrokeWidth(textStrokeWidth);
			txt = hintText2;
			textHeight = h / 8;
			paint.setTextSize(textHeight);
			textWidth = (int) paint.measureText(txt, 0, txt.length());
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(txt, w / 2 - textWidth / 2, h * 3 / 4 + textHeight / 2, paint);
		}
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	/**
	 * postInvalidate schedules the redraw on the UI thread, so this can be called from a worker
	 * thread.
	 */
	public void setProgressNotInUiThread(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	public String getHintText1() {
		return hintText1;
	}

	/**
	 * Shown above the percentage at an eighth of the square's height, and only when non-empty.
	 */
	public void setHintText1(String hintText1) {
		this.hintText1 = hintText1;
	}

	public String getHintText2() {
		return hintText2;
	}

	public void setHintText2(String hintText2) {
		this.hintText2 = hintText2;
	}
}
