/*
 * Draws a round compass face with a two-colour needle, sized from the view's own dimensions, and
 * measures itself to a fixed size in dp. The owner passes in the map's rotation through
 * setRotationAngle, which stores the angle and asks for a redraw. onDraw then turns the canvas by
 * that angle negated before drawing the needle. initRotation also asks the MapView, when one was
 * given, to turn back to north up.
 */
package br.evvotec.gisagri.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.esri.arcgisruntime.mapping.view.MapView;

/**
 * A compass drawn over the map: a round face with a needle whose red half points to the map's
 * north. The map's rotation is counter-clockwise in degrees, so the needle is drawn turned by the
 * same angle the other way round on the canvas.
 */
public class Compass extends View {

    private static final int SIZE_DP = 40;

    /**
     * May be null; initRotation then only resets the needle.
     */
    private final MapView mapView;
    /**
     * Degrees as last passed to setRotationAngle; only onDraw reads it.
     */
    private double rotationAngle = 0;

    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint southPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for both needle halves on every draw, and reset before each, so onDraw creates no new
     * Path.
     */
    private final Path needle = new Path();

    public Compass(Context context, AttributeSet attrs, MapView mapView) {
        super(context, attrs);
        this.mapView = mapView;

        facePaint.setColor(Color.argb(200, 255, 255, 255));
        northPaint.setColor(Color.RED);
        southPaint.setColor(Color.DKGRAY);
    }

    /**
     * Shows the map's current rotation, as MapView.getMapRotation gives it.
     */
    public void setRotationAngle(double rotationAngle) {
        this.rotationAngle = rotationAngle;
        invalidate();
    }

    /**
     * Turns the map back to north up, and the needle with it.
     */
    public void initRotation() {
        if (mapView != null) {
            mapView.setViewpointRotationAsync(0);
        }
        // The needle is reset at once and does not wait for the asynchronous map rotation to
        // finish.
        setRotationAngle(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On a screen of density 2.0 the wanted size is 80 px. resolveSize keeps that size unless
        // the parent's spec is exact or smaller.
        int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);

        canvas.drawCircle(cx, cy, radius, facePaint);

        // save and restore keep the rotation from affecting anything drawn later on the same
        // canvas.
        canvas.save();
        canvas.rotate((float) -rotationAngle, cx, cy);

        // With a 40 px radius the needle reaches 32 px from the centre, and each half has a base
        // 16 px wide across the centre.
        float length = radius * 0.8f;
        float half = radius * 0.2f;

        needle.reset();
        needle.moveTo(cx, cy - length);
        needle.lineTo(cx + half, cy);
        needle.lineTo(cx - half, cy);
        needle.close();
        canvas.drawPath(needle, northPaint);

        needle.reset();
        needle.moveTo(cx, cy + length);
        needle.lineTo(cx + half, cy);
        needle.lineTo(cx - half, cy);
        needle.close();
        canvas.drawPath(needle, southPaint);

        canvas.restore();
    }
}
