// Stand-in for the ArcGIS Runtime SDK class SimpleFillSymbol, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleFillSymbol extends FillSymbol {

    public enum Style {
        SOLID,
        CROSS,
        DIAGONAL_CROSS
    }

    private final Style style;

    public SimpleFillSymbol(Style style, int color, LineSymbol outline) {
        super(color, outline);
        this.style = style;
    }

    @Override
    JSONObject toJsonObject() throws JSONException {
        JSONObject o = new JSONObject().put("type", "simpleFill").put("style", style.name()).put("color", color);
        if (outline != null) o.put("outline", outline.toJsonObject());
        return o;
    }

    static SimpleFillSymbol fromJsonObject(JSONObject o) throws JSONException {
        JSONObject outline = o.optJSONObject("outline");
        return new SimpleFillSymbol(Style.valueOf(o.getString("style")), o.getInt("color"),
                outline != null ? (LineSymbol) Symbol.fromJsonObject(outline) : null);
    }

    @Override
    void drawSwatch(Canvas canvas, RectF area) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The style is ignored and the swatch is always a solid fill, where the SDK draws CROSS
        // and DIAGONAL_CROSS as hatch lines.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        RectF inner = new RectF(area);
        inner.inset(area.width() / 8, area.height() / 8);
        canvas.drawRect(inner, paint);
        if (outline != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(outline.color);
            paint.setStrokeWidth(Math.max(1f, outline.width));
            canvas.drawRect(inner, paint);
        }
    }
}
