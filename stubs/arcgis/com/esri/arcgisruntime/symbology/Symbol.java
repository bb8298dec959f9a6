// Stand-in for the ArcGIS Runtime SDK class Symbol, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;

import org.json.JSONException;
import org.json.JSONObject;

/** Symbols are value objects; their JSON (the stand-in's own, keys in a fixed order) carries every value. */
public abstract class Symbol {

    Symbol() {
    }

    abstract JSONObject toJsonObject() throws JSONException;

    /** Draws a plain picture of the symbol into the area (the swatch). */
    abstract void drawSwatch(Canvas canvas, RectF area);

    public String toJson() {
        try {
            return toJsonObject().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Symbol fromJsonObject(JSONObject o) throws JSONException {
        switch (o.getString("type")) {
            case "simpleLine":
                return SimpleLineSymbol.fromJsonObject(o);
            case "simpleFill":
                return SimpleFillSymbol.fromJsonObject(o);
            case "simpleMarker":
                return SimpleMarkerSymbol.fromJsonObject(o);
            case "pictureMarker":
                return PictureMarkerSymbol.fromJsonObject(o);
            case "text":
                return TextSymbol.fromJsonObject(o);
            case "composite":
                return CompositeSymbol.fromJsonObject(o);
            default:
                throw new JSONException("unknown symbol type " + o.getString("type"));
        }
    }

    public ListenableFuture<Bitmap> createSwatchAsync(int width, int height, float screenScale, int backgroundColor) {
        // The swatch is drawn on the calling thread and the future is already done when returned,
        // unlike the SDK, which renders swatches in the background.
        SettableListenableFuture<Bitmap> future = new SettableListenableFuture<>();
        try {
            int w = Math.max(1, Math.round(width * screenScale));
            int h = Math.max(1, Math.round(height * screenScale));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(backgroundColor);
            drawSwatch(canvas, new RectF(0, 0, w, h));
            future.set(bitmap);
        } catch (RuntimeException e) {
            future.setException(e);
        }
        return future;
    }
}
