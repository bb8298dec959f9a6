/*
 * Draws a single line of text as a Drawable whose intrinsic size is the measured text. The
 * constructor fixes the paint: centered alignment, size converted from sp to pixels, and color.
 * The intrinsic width and height come from that paint's measurements, and draw places the text at
 * the horizontal center of the bounds. Alpha and color filter go to the same paint and trigger a
 * redraw.
 */
package br.evvotec.gisagri.fragments.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Drawable that draws one line of text, centered horizontally, with its baseline on the bottom
 * edge, in the default color of the ColorStateList. The size is in sp; the intrinsic size is that
 * of the text, so an ImageView scales it like any image (the speed limit signs of the navigation
 * tool).
 */
public class TextDrawable extends Drawable {

    public enum VerticalAlignment {
        BASELINE
    }

    private final CharSequence text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextDrawable(Context context, CharSequence text, ColorStateList color, float textSize, VerticalAlignment verticalAlignment) {
        this.text = text;

        paint.setTextAlign(Paint.Align.CENTER);
        // applyDimension scales by the display's scaledDensity. For example, 20 sp with a
        // scaledDensity of 2 gives a 40 px text size.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                context.getResources().getDisplayMetrics()));
        // Only the default color is taken, so the other states in the list are not used.
        paint.setColor(color.getDefaultColor());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // With Align.CENTER the x coordinate is the middle of the text, so exactCenterX centers
        // it; y is the baseline.
        canvas.drawText(text, 0, text.length(), bounds.exactCenterX(), bounds.bottom, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounds up so the reported width covers the whole text: a measured 41.2 px reports 42.
        return (int) Math.ceil(paint.measureText(text, 0, text.length()));
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so descent minus ascent is the full line height. For example, ascent
        // -37.1 and descent 9.8 give 46.9, which is reported as 47.
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because only the glyphs are painted and the rest of the bounds stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
