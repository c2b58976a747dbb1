/*
 * Keeps the current drawable as a bitmap shader and rebuilds it only when getDrawable returns a
 * different object. Each draw maps that shader onto the padded content area, filling a circle
 * inside the border and then stroking the ring. setBorderWidth only stores the width and requests
 * a redraw, so every geometry value is recomputed in onDraw.
 */
package com.lorleria.phone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image centre-cropped into the largest circle that fits, with an
 * optional white ring of the border width around it.
 */
public class CircleImageView extends ImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private int borderWidth = 0;
    // The drawable the shader was built from; a new image rebuilds it on the next draw.
    private Drawable shaderDrawable;
    private Bitmap bitmap;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * A BitmapDrawable's own bitmap is used directly; any other drawable is rendered once into a
     * new bitmap.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Colour and shape drawables have no size of their own: they are drawn at 2 x 2.
        int w = Math.max(2, drawable.getIntrinsicWidth());
        int h = Math.max(2, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn without an image or when padding leaves no room.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        if (drawable != shaderDrawable || bitmap == null) {
            shaderDrawable = drawable;
            bitmap = toBitmap(drawable);
            // A BitmapDrawable may hold no bitmap; shaderDrawable is already set but bitmap stays
            // null, so the next draw tries again.
            if (bitmap == null) {
                return;
            }
            bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // Example: 200 x 100 content, no padding, border 4: cx 100, cy 50, radius 50, imageRadius
        // 46.
        float radius = Math.min(width, height) / 2f;
        float imageRadius = radius - borderWidth;

        if (imageRadius > 0) {
            // Centre crop: the bitmap's shorter side fills the circle's diameter.
            float scale = (imageRadius * 2) / Math.min(bitmap.getWidth(), bitmap.getHeight());
            shaderMatrix.setScale(scale, scale);
            // With a 400 x 300 bitmap: scale 92 / 300 ≈ 0.307 and scaled size ≈ 122.7 x 92,
            // shifted by ≈ 38.7 and 4, so its centre lands on (100, 50) and its 92-pixel height
            // spans the circle exactly.
            shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
            canvas.drawCircle(cx, cy, imageRadius, bitmapPaint);
        }

        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so a path at radius minus half the width puts the
            // ring between imageRadius and radius: a path at 48 with width 4 covers 46 to 50.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
