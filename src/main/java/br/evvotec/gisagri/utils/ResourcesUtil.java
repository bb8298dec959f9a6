/*
 * Static helpers that resolve colors, drawables and resource URIs, using the given context's theme
 * or the application context.
 */
package br.evvotec.gisagri.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class ResourcesUtil {

    //Applications Context
    public static int getColorFromResources(int res) {
        Context context = GISagriApplication.getAppContext();
        // Resolves the color against the application theme, which can differ from an activity's
        // theme.
        return context.getResources().getColor(res, context.getTheme());
    }

    //Activity Context
    public static int getColorFromResources(Activity ctx, int res) {
        return ctx.getResources().getColor(res, ctx.getTheme());
    }

    //Any Context
    public static int getColorFromResources(Context ctx, int res) {
        return ctx.getResources().getColor(res, ctx.getTheme());
    }

    //Activity Context
    public static Drawable getDrawableFromResources(Activity ctx, int res) {
        return ctx.getResources().getDrawable(res, ctx.getTheme());
    }

    //Any Context
    public static Drawable getDrawableFromResources(Context ctx, int res) {
        return ctx.getResources().getDrawable(res, ctx.getTheme());
    }

    //Activity Context - Drawable recoloring
    public static Drawable getDrawableFromResources(Activity ctx, int resDrawable, int resColor) {
        Drawable drawable = ctx.getResources().getDrawable(resDrawable, ctx.getTheme());
        if (drawable != null) {
            // Drawables from the same resource share state, so tinting without mutate() would
            // recolor every other use of that drawable.
            drawable = drawable.mutate();
            drawable.setTint(getColorFromResources(ctx, resColor));
        }
        return drawable;
    }

    public static Uri getUriFromResources(Activity ctx, int res) {
        String path = "android.resource://br.evvotec.gisagri/" + res;
        return Uri.parse(path);
    }
}
