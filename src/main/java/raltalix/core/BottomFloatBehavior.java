/*
 * Moves a floating action button in step with vertical nested scrolling, keeping its offset
 * between zero and a limit held in the shared static maxTranslationY.
 */
package raltalix.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class BottomFloatBehavior extends FloatingActionButton.Behavior {
    public static int maxTranslationY = -69;

    public BottomFloatBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // -69 means no limit was set, so the button may slide down by its own height
        float translationY = Math.max(0f, Math.min(maxTranslationY == -69 ? child.getHeight() : maxTranslationY, child.getTranslationY() + dy));
        // With no limit set, take a 56-pixel button at offset 40: a dy of 30 gives min(56, 70) =
        // 56, and a later dy of -80 gives max(0, -24) = 0.
        child.setTranslationY(translationY);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Only a purely vertical scroll starts tracking, so other axes leave the button in place.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
