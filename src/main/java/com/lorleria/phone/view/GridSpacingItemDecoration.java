/*
 * Adds spacing around the cells of a RecyclerView grid, and the cast requires a GridLayoutManager.
 * Every cell gets left and top spacing. The cell closing each row, or each column when horizontal,
 * also gets right or bottom spacing, and cells in the last row or column get extra bottom or right
 * spacing.
 */
package com.lorleria.phone.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    int verticalSpacing = 0;
    int horizontalSpacing = 0;

    public GridSpacingItemDecoration(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        GridLayoutManager layoutManager = ((GridLayoutManager) parent.getLayoutManager());
        int childCount = layoutManager.getItemCount();
        int spanCount = layoutManager.getSpanCount();
        // mod is the size of a partial last row, or 0 when that row is full. With 10 items and 3
        // spans, mod is 1 and only position 9 is last; with 9 items, positions 6 to 8 are last
        // (pos > 5).
        int mod = childCount % spanCount;
        int pos = parent.getChildAdapterPosition(view);

        if (layoutManager.getOrientation() == GridLayoutManager.VERTICAL) {
            if ((mod == 0 && pos > (childCount - spanCount - 1))) {
                outRect.bottom = verticalSpacing;
            } else if ((mod != 0 && pos > (childCount - mod - 1))) {
                outRect.bottom = verticalSpacing;
            }

            // Every spanCount-th position closes a row. Since each cell only gets a left gap, this
            // one also adds the right edge.
            if ((pos + 1) % spanCount == 0) {
                outRect.right = horizontalSpacing;
            }

            outRect.top = verticalSpacing;
            outRect.left = horizontalSpacing;

            // smaller bottom spacing for the last items
            if (mod == 0) {
                // This overrides the full bottom value set above, so last-row cells end with half
                // the vertical spacing.
                if (pos > childCount - spanCount - 1) {
                    outRect.bottom = verticalSpacing / 2;
                }
            } else {
                if (pos > childCount - mod - 1) {
                    outRect.bottom = verticalSpacing / 2;
                }
            }
        } else {
            if ((mod == 0 && pos > (childCount - spanCount - 1))) {
                outRect.right = horizontalSpacing;
            } else if ((mod != 0 && pos > (childCount - mod - 1))) {
                outRect.right = horizontalSpacing;
            }
            if ((pos + 1) % spanCount == 0) {
                outRect.bottom = verticalSpacing;
            }
            outRect.top = verticalSpacing;
            outRect.left = horizontalSpacing;
        }
    }
}
