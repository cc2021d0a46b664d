/*
 * Gives every grid cell one fixed margin on all four sides.
 */
package raltalix.core;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same space, in pixels, around every cell of a grid.
 */
public final class GridSpacingDecoration extends RecyclerView.ItemDecoration
{
    private final int spacing;

    public GridSpacingDecoration(final int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
        // Neighbours' offsets add: with spacing 8, cells sit 16 px apart but only 8 px from the
        // list's edge.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
