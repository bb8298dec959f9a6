// Stand-in for the ArcGIS Runtime SDK class PictureMarkerSymbol, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/** Keeps its drawable; the JSON holds the picture as base64 PNG, so it round-trips. */
public final class PictureMarkerSymbol extends MarkerSymbol {

    private final BitmapDrawable drawable;
    private float width;
    private float height;

    public PictureMarkerSymbol(BitmapDrawable drawable) {
        this.drawable = drawable;
        this.width = drawable.getIntrinsicWidth();
        this.height = drawable.getIntrinsicHeight();
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    JSONObject toJsonObject() throws JSONException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The type name is this stub's own; the library writes picture markers as "esriPMS", so
        // JSON from one doesn't load in the other.
        return putLeader(new JSONObject().put("type", "pictureMarker").put("width", width).put("height", height)
                .put("imageData", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
    }

    static PictureMarkerSymbol fromJsonObject(JSONObject o) throws JSONException {
        byte[] png = Base64.decode(o.getString("imageData"), Base64.NO_WRAP);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        PictureMarkerSymbol s = new PictureMarkerSymbol(new BitmapDrawable(Resources.getSystem(), bitmap));
        s.width = (float) o.getDouble("width");
        s.height = (float) o.getDouble("height");
        return s.readLeader(o);
    }

    @Override
    void drawSwatch(Canvas canvas, RectF area) {
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap != null) canvas.drawBitmap(bitmap, null, area, null);
    }
}
