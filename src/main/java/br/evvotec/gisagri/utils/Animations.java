/*
 * Animates a view's height open or shut through two static helpers. Both use getDuration, which
 * makes the time in milliseconds equal to the height in dp. expand measures the view at its
 * parent's width, starts it at height 0 and switches to WRAP_CONTENT on the last frame. collapse
 * shrinks the view from its current measured height and hides it at the end. Both need a view that
 * has a parent and layout params.
 */
package br.evvotec.gisagri.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands and collapses a view by animating its height, at 1 dp per millisecond.
 */
public class Animations {

    /**
     * Measures the view's full height, shows it at height 0 and grows it to that height.
     */
    public static void expand(final View view) {
        // The parent's width is exact and the height is unbounded, so the target is the height the
        // content needs at that width. The parent must already be laid out, or its width is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Set to 0 before the view becomes VISIBLE, so it does not flash at full height before the
        // first frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame WRAP_CONTENT replaces the fixed pixel height, so the view can
                // still follow its content afterwards. For example, a target of 300 at
                // interpolatedTime 0.5 gives 150.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that the view's bounds change every frame.
                return true;
            }
        };
        animation.setDuration(getDuration(view, targetHeight));
        view.startAnimation(animation);
    }

    /**
     * Shrinks the view from its height to 0, then hides it (GONE).
     */
    public static void collapse(final View view) {
        // Uses the last measured height. A view that was never measured gives 0 and collapses at
        // once.
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // The height stays at its last frame value; expand resets it to 0 before
                    // showing the view again.
                    view.setVisibility(View.GONE);
                } else {
                    // For example, initialHeight 300 at interpolatedTime 0.25 gives 300 - 75 =
                    // 225.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(getDuration(view, initialHeight));
        view.startAnimation(animation);
    }

    private static long getDuration(View view, int height) {
        // Divides pixels by density, so 300 px on a screen of density 2.0 lasts 150 ms. A height
        // of 0 gives 0 ms.
        return (long) (height / view.getContext().getResources().getDisplayMetrics().density);
    }
}
