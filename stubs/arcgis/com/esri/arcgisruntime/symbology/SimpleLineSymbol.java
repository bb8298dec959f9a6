// Stand-in for the ArcGIS Runtime SDK class SimpleLineSymbol, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleLineSymbol extends LineSymbol {

    public enum Style {
        SOLID,
        DASH_DOT_DOT
    }

    private final Style style;

    public SimpleLineSymbol(Style style, int color, float width) {
        super(color, width);
        this.style = style;
    }

    @Override
    JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("type", "simpleLine").put("style", style.name()).put("color", color).put("width", width);
    }

    static SimpleLineSymbol fromJsonObject(JSONObject o) throws JSONException {
        return new SimpleLineSymbol(Style.valueOf(o.getString("style")), o.getInt("color"), (float) o.getDouble("width"));
    }

    @Override
    void drawSwatch(Canvas canvas, RectF area) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The style is ignored and the swatch line is always solid, where the SDK draws
        // DASH_DOT_DOT as a dashed line.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(Math.max(1f, width));
        canvas.drawLine(area.left, area.centerY(), area.right, area.centerY(), paint);
    }
}
