/*
 * EditText that treats taps on its left and right compound drawables as clicks. onTouchEvent
 * measures where the finger lifted, and when that point falls on an arrow it calls the listener
 * with LEFT or RIGHT and consumes the event instead of passing it on to EditText.
 */
package br.evvotec.gisagri.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import br.evvotec.gisagri.R;

/**
 * Number field with an arrow at each side. A tap on an arrow goes to the DrawableClickListener
 * with the side tapped; the listener decides what the value becomes (the callers subtract one on
 * LEFT and add one on RIGHT). Arrows given in the layout are kept.
 */
public class CustomNumberPicker extends EditText {

    private DrawableClickListener drawableClickListener;

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        Drawable[] drawables = getCompoundDrawables();
        // Indexes 0 and 2 are the left and right drawables. Defaults are only set when both are
        // missing, so a single arrow given in the layout stops both defaults.
        if (drawables[0] == null && drawables[2] == null) {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_left, 0, R.drawable.ic_nav_right, 0);
        }
    }

    public void setDrawableClickListener(DrawableClickListener drawableClickListener) {
        this.drawableClickListener = drawableClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawableClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            Drawable left = getCompoundDrawables()[0];
            Drawable right = getCompoundDrawables()[2];
            int x = (int) event.getX();

            // The hit zone runs from the left edge to the padding plus the drawable width: padding
            // 8 and a 24 px arrow take taps with x up to 32. The left side is tested first and
            // wins if the two zones overlap.
            if (left != null && x <= getPaddingLeft() + left.getBounds().width()) {
                drawableClickListener.onClick(DrawablePosition.LEFT);
                return true;
            }
            // Mirror test from the right edge: a width of 200, padding 8 and a 24 px arrow take
            // taps with x from 168.
            if (right != null && x >= getWidth() - getPaddingRight() - right.getBounds().width()) {
                drawableClickListener.onClick(DrawablePosition.RIGHT);
                return true;
            }
        }
        // Without a listener, for any action other than ACTION_UP, or for a tap between the
        // arrows, EditText handles the event as usual.
        return super.onTouchEvent(event);
    }

    public enum DrawablePosition {
        LEFT, RIGHT
    }

    public interface DrawableClickListener {
        void onClick(DrawablePosition target);
    }
}
