/*
 * Bundles the label, icon and click listener of one tip-dialog button. The name and icon are fixed
 * at construction, while the listener can be replaced later through setOnClickListener.
 */
package br.evvotec.gisagri.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An action button of a tip dialog: its text, icon and click listener.
 */
public class TipButtonAction {

    private String name;
    private Drawable icon;
    private View.OnClickListener onClickListener;

    public TipButtonAction(String name, Drawable icon, View.OnClickListener onClickListener) {
        this.name = name;
        this.icon = icon;
        this.onClickListener = onClickListener;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        // Replaces the listener that was given to the constructor. Whatever code reads
        // getOnClickListener after this call gets the new one.
        this.onClickListener = onClickListener;
    }
}
