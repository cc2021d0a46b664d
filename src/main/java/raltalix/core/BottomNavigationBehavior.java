/*
 * Slides a bottom navigation view to follow a dependency view and vertical nested scrolling, using
 * the offset limit shared through BottomFloatBehavior.maxTranslationY.
 */
package raltalix.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import raltalix.reversify.Main;

public final class BottomNavigationBehavior extends CoordinatorLayout.Behavior<View> {

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // Shifting up by the dependency's top keeps the two aligned: a dependency whose top is at
        // 20 moves this view to -20.
        child.setTranslationY(-dependency.getTop());
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // The lower clamp is 2 rather than 0. When Main.bottomPanelHeight is -1 the upper clamp is
        // the view's height plus 33; otherwise it is the shared limit, and with the -69 value that
        // min yields -69, so the outer max holds the view at 2.
        float translationY = Math.max(2f, Math.min(Main.bottomPanelHeight == -1 ? 33 + child.getHeight() : BottomFloatBehavior.maxTranslationY, child.getTranslationY() + dy));
        child.setTranslationY(translationY);
    }
}
