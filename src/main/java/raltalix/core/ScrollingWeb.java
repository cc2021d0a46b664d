/*
 * A WebView that acts as a nested-scrolling child, so a coordinating parent can react to its
 * drags. onTouchEvent offers each vertical move to the parent first, lets the web view scroll,
 * then reports the remaining delta. The nested-scrolling methods delegate to a
 * NestedScrollingChildHelper, and lastMotionY and nestedYOffset carry the gesture from one event
 * to the next.
 */
package raltalix.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public final class ScrollingWeb extends WebView implements NestedScrollingChild {
    /**
     * Reused output arrays: scrollOffset receives how far the view moved in the window and
     * scrollConsumed how much of a pre-scroll the parent took; index 1 holds the vertical part.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private final NestedScrollingChildHelper nestedHelper;
    private int lastMotionY;
    /**
     * Total window shift during the current gesture, added to each copied event so the web view
     * sees coordinates as if the view had not moved.
     */
    private int nestedYOffset;

    public ScrollingWeb(Context context) {this(context, null);}

    public ScrollingWeb(Context context, AttributeSet attrs) {this(context, attrs, android.R.attr.webViewStyle);}

    public ScrollingWeb(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    // forwards vertical drags to the nested scrolling parent before and after the web view scrolls
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        // Offsets are applied to a copy, so the caller's event keeps its original coordinates.
        MotionEvent e = MotionEvent.obtain(event);
        final int action = e.getActionMasked();
        final int y = (int) e.getY();
        if (action == MotionEvent.ACTION_DOWN) nestedYOffset = 0;
        e.offsetLocation(0, this.nestedYOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(e);
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: a last y of 500 and a current y of 470 give
                // 30.
                int deltaY = lastMotionY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // If the parent took 10 of 30 pixels, 20 remain; the view's own window shift
                    // is then taken out of the reference y and added to the running offset.
                    deltaY -= scrollConsumed[1];
                    lastMotionY = y - scrollOffset[1];
                    e.offsetLocation(0, -scrollOffset[1]);
                    this.nestedYOffset += scrollOffset[1];
                }
                result = super.onTouchEvent(e);
                // The parent is sent whatever delta remains as unconsumed.
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    e.offsetLocation(0, scrollOffset[1]);
                    this.nestedYOffset += this.scrollOffset[1];
                    lastMotionY -= scrollOffset[1];
                }
                break;

            // Up, cancel and any other action end the nested scroll.
            default:
                result = super.onTouchEvent(e);
                stopNestedScroll();
                break;
        }
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
