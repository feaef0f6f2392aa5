/*
 * Sets each grid cell's left and right offsets from its column, so the two halves that
 * neighbouring cells contribute always add up to spacing. The outer edges get a full gap only when
 * includeEdge is set. Every cell gets the same top and bottom padding.
 */
package feed.reader.app.views;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid: spacing between columns, padding above and below rows.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final int padding;
    private final boolean includeEdge;

    public SpacingItemDecoration(int spanCount, int spacing, int padding, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.padding = padding;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Views not laid out by a GridLayoutManager count as column 0.
        int column = 0;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        }

        if (includeEdge) {
            // With spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right of 30/10, 20/20
            // and 10/30: neighbours meet at 10+20 and 20+10, and both outer edges get 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
        } else {
            // The same example without edges gives 0/20, 10/10 and 20/0, so the inner gaps stay 30
            // and the outer edges get none.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
        }
        outRect.top = padding;
        outRect.bottom = padding;
    }
}
