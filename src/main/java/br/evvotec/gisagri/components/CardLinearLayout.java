/*
 * Vertical LinearLayout with one call that scales it equally on both axes.
 */
package br.evvotec.gisagri.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Card of the map carousels: a vertical LinearLayout whose size the pager changes while the user
 * swipes (1.0 for the card in front, 0.7 for its neighbours).
 */
public class CardLinearLayout extends LinearLayout {

    public CardLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the XML-inflation constructor exists, so the card is built from layouts; the
        // orientation set here replaces any orientation given in the XML.
        setOrientation(VERTICAL);
    }

    /**
     * Scales the card by the same factor in both directions, around its center.
     */
    public void setScaleBoth(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }
}
