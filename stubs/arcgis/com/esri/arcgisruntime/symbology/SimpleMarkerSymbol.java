// Stand-in for the ArcGIS Runtime SDK class SimpleMarkerSymbol, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleMarkerSymbol extends MarkerSymbol {

    /**
     * Only CIRCLE exists here, where the SDK also has CROSS, DIAMOND, SQUARE, TRIANGLE and X.
     */
    public enum Style {
        CIRCLE
    }

    private final Style style;
    private final int color;
    private final float size;
    private SimpleLineSymbol outline;

    public SimpleMarkerSymbol(Style style, int color, float size) {
        this.style = style;
        this.color = color;
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }

    @Override
    JSONObject toJsonObject() throws JSONException {
        JSONObject o = new JSONObject().put("type", "simpleMarker").put("style", style.name()).put("color", color).put("size", size);
        if (outline != null) o.put("outline", outline.toJsonObject());
        return putLeader(o);
    }

    static SimpleMarkerSymbol fromJsonObject(JSONObject o) throws JSONException {
        SimpleMarkerSymbol s = new SimpleMarkerSymbol(Style.valueOf(o.getString("style")), o.getInt("color"), (float) o.getDouble("size"));
        JSONObject outline = o.optJSONObject("outline");
        if (outline != null) s.outline = SimpleLineSymbol.fromJsonObject(outline);
        return s.readLeader(o);
    }

    @Override
    void drawSwatch(Canvas canvas, RectF area) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = Math.min(area.width(), area.height()) / 3;
        paint.setColor(color);
        canvas.drawCircle(area.centerX(), area.centerY(), radius, paint);
        if (outline != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(outline.color);
            paint.setStrokeWidth(Math.max(1f, outline.width));
            canvas.drawCircle(area.centerX(), area.centerY(), radius, paint);
        }
    }
}
