/*
 * Item decoration that adds `space` pixels below the last item of a RecyclerView only, leaving
 * every other item with zero offsets on all sides.
 */
package br.evvotec.gisagri.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewBottomSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public RecyclerViewBottomSpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = 0;
        outRect.right = 0;

        outRect.top = 0;

        // Compares against the adapter's item count: with 10 items, only layout position 9 gets
        // the bottom gap.
        if(parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() -1){ //Last item
            outRect.bottom = space;
        }else{ // Not last item
            outRect.bottom = 0;
        }
    }
}
