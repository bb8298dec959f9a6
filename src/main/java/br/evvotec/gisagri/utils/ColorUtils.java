/*
 * Tints toolbar contents and drawables with one color through a SRC_ATOP PorterDuff filter, which
 * keeps each icon's shape and alpha. colorizeDrawable wraps a single drawable in an array and
 * hands it to colorizeDrawables.
 */
package br.evvotec.gisagri.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class ColorUtils {

    /**
     * Walks only the toolbar's direct children: image buttons get the filter at once, and the
     * action menu item icons inside an ActionMenuView get it through a posted Runnable; a null
     * toolbar is ignored.
     */
    public static void colorizeToolbar(Toolbar toolbar, int toolbarIconsColor){

        if(toolbar == null)
            return;

        // One filter object is shared by every icon tinted in this call.
        final PorterDuffColorFilter colorFilter
                = new PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.SRC_ATOP);

        for(int i = 0; i < toolbar.getChildCount(); ++i) {
            final View v = toolbar.getChildAt(i);

            //Step 1 : Changing the color of back button (or open drawer button).
            if(v instanceof ImageButton) {
                ((ImageButton)v).getDrawable().setColorFilter(colorFilter);
            }

            //Step 2: Changing the color of any ActionMenuViews - icons that
            //are not back button, nor text, nor overflow menu icon.
            if(v instanceof ActionMenuView) {
                for(int j = 0; j < ((ActionMenuView)v).getChildCount(); ++j) {

                    final View innerView = ((ActionMenuView)v).getChildAt(j);
                    if(innerView instanceof ActionMenuItemView) {
                        int drawablesCount = ((ActionMenuItemView)innerView).getCompoundDrawables().length;
                        for (int k = 0; k < drawablesCount; ++k) {
                            if (((ActionMenuItemView)innerView).getCompoundDrawables()[k] != null) {
                                // Copied into a final local so the Runnable can capture the index.
                                final int drawableIndex = k;
                                // The tint runs later from the view's message queue and reads the
                                // compound drawable array again at that point.
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView)innerView).getCompoundDrawables()[drawableIndex].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            //Step 3: Changing the color of title and subtitle.
            toolbar.setTitleTextColor(toolbarIconsColor);
            // The title and subtitle colors are set again on every pass of the child loop, so a
            // toolbar with no children keeps its text colors.
            toolbar.setSubtitleTextColor(toolbarIconsColor);
        }

    }

    public static void colorizeDrawable(Drawable drawable, int color){
        if (drawable == null)
            return;
        colorizeDrawables(new Drawable[]{drawable}, color);
    }

    public static void colorizeDrawables(Drawable[] drawables, int color){
        if (drawables == null)
            return;

        final PorterDuffColorFilter colorFilter
                = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Null entries are skipped, and an empty array changes nothing.
        for (Drawable drawable : drawables) {
            if (drawable != null)
                drawable.setColorFilter(colorFilter);
        }

    }

}
