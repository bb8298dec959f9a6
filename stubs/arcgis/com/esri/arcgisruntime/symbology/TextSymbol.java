// Stand-in for the ArcGIS Runtime SDK class TextSymbol, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

public final class TextSymbol extends MarkerSymbol {

    /**
     * Only CENTER exists here, where the SDK also has LEFT and RIGHT.
     */
    public enum HorizontalAlignment {
        CENTER
    }

    /**
     * Only MIDDLE exists here, where the SDK also has TOP, BASELINE and BOTTOM.
     */
    public enum VerticalAlignment {
        MIDDLE
    }

    private final float size;
    private final String text;
    private final int color;
    private final HorizontalAlignment horizontalAlignment;
    private final VerticalAlignment verticalAlignment;

    public TextSymbol(float size, String text, int color, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment) {
        this.size = size;
        this.text = text;
        this.color = color;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
    }

    @Override
    JSONObject toJsonObject() throws JSONException {
        return putLeader(new JSONObject().put("type", "text").put("size", size).put("text", text).put("color", color)
                .put("horizontalAlignment", horizontalAlignment.name()).put("verticalAlignment", verticalAlignment.name()));
    }

    static TextSymbol fromJsonObject(JSONObject o) throws JSONException {
        return new TextSymbol((float) o.getDouble("size"), o.optString("text", null), o.getInt("color"),
                HorizontalAlignment.valueOf(o.getString("horizontalAlignment")),
                VerticalAlignment.valueOf(o.getString("verticalAlignment"))).readLeader(o);
    }

    @Override
    void drawSwatch(Canvas canvas, RectF area) {
        if (text == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, area.centerX(), area.centerY() + size / 3, paint);
    }
}
