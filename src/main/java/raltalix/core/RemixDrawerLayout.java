/*
 * A DrawerLayout that wraps each non-navigation child in a CardView. As a drawer slides, it
 * shrinks, rounds, raises and shifts those cards while fading the status bar and recolouring the
 * window. Styles are kept per absolute gravity, and init creates only the one for the end edge, so
 * a drawer at another edge changes nothing. The slide listener, openDrawer and configuration
 * changes all feed applySlideOffset.
 */
package raltalix.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;

import java.util.HashMap;

import static android.graphics.Color.TRANSPARENT;
import static android.graphics.Color.WHITE;
import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
import static android.os.Build.VERSION_CODES.LOLLIPOP;
import static android.os.Build.VERSION_CODES.M;

public final class RemixDrawerLayout extends DrawerLayout {
    /**
     * Keyed by absolute horizontal gravity, so start and end resolve to left or right according to
     * the layout direction.
     */
    private final HashMap<Integer, DrawerStyle> styles = new HashMap<>();
    private int statusBarColor;
    public View drawerView;
    private FrameLayout contentContainer;

    public RemixDrawerLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RemixDrawerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RemixDrawerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @NonNull
    private DrawerStyle newStyle() {
        return new DrawerStyle();
    }

    private static Activity getActivity(Context context) {
        if (context == null) return null;
        if (context instanceof Activity) return (Activity) context;
        else if (context instanceof ContextWrapper)
            return getActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }

    private static int getBackgroundColor(Drawable drawable) {
        int backgroundColor;
        if (drawable instanceof ColorDrawable) backgroundColor = ((ColorDrawable) drawable).getColor();
        else {
            ColorStateList cs = ((MaterialShapeDrawable) drawable).getFillColor();
            backgroundColor = cs != null ? cs.getDefaultColor() : 0;
        }
        return backgroundColor;
    }

    /**
     * Resolves start or end against this view's layout direction and keeps only the horizontal
     * bits, giving LEFT or RIGHT.
     */
    private int getAbsoluteGravity(int i) {return GravityCompat.getAbsoluteGravity(i, ViewCompat.getLayoutDirection(this)) & GravityCompat.RELATIVE_HORIZONTAL_GRAVITY_MASK;}

    private void init(@NonNull Context context) {
        setDrawerElevation(getDrawerElevation());
        setScrimColor(TRANSPARENT);
        if (!isInEditMode() && SDK_INT >= LOLLIPOP) statusBarColor = getActivity(getContext()).getWindow().getStatusBarColor();
        addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                RemixDrawerLayout.this.drawerView = drawerView;
                applySlideOffset(drawerView, slideOffset);
            }});
        // every non-navigation child is wrapped in a card inside this container
        contentContainer = new FrameLayout(context);
        contentContainer.setPadding(0, 0, 0, 0);
        // super.addView bypasses the overridden addView, which would otherwise wrap the container
        // itself in a card.
        super.addView(contentContainer);
        DrawerStyle style;
        int i = getAbsoluteGravity(Gravity.END);
        if (!styles.containsKey(i)) {
            style = newStyle();
            styles.put(i, style);
        } else style = styles.get(i);
        setStatusBarBackground(null);
        setSystemUiVisibility(0);
        // At full opening the content shrinks to 80% with corner radius 35 and elevation 15; the
        // elevation also divides the drawer width when the shift is computed.
        style.scale = .8f;
        style.elevation = 15;
        style.radius = 35;
    }

    // scales, rounds and shifts the content cards as the drawer slides, and tints the status bar
    private void applySlideOffset(@NonNull View drawerView, float slideOffset) {
        int absGravityStart = getAbsoluteGravity(Gravity.START);
        int absGravityDrawer = getAbsoluteGravity(((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity);
        Window window = getActivity(getContext()).getWindow();
        // The layout counts as right-to-left if this view, the window's decor view or the
        // configuration says so.
        boolean rtl = false;
        if (SDK_INT >= JELLY_BEAN_MR1) {
            int layoutDir = getLayoutDirection();
            int decorLayoutDir = window.getDecorView().getLayoutDirection();
            int configLayoutDir = getResources().getConfiguration().getLayoutDirection();
            rtl = (layoutDir == LAYOUT_DIRECTION_RTL || decorLayoutDir == LAYOUT_DIRECTION_RTL || configLayoutDir == LAYOUT_DIRECTION_RTL);
        }
        for(int i = 0; i < contentContainer.getChildCount(); i++) {
            CardView contentChild = (CardView) contentContainer.getChildAt(i);
            DrawerStyle style = styles.get(absGravityDrawer);
            if (style == null) continue;
            if (SDK_INT >= LOLLIPOP && style.scale < 1.0) {
                Drawable background = drawerView.getBackground();
                if (background instanceof ColorDrawable || (background instanceof MaterialShapeDrawable && ((MaterialShapeDrawable) background).getFillColor() != null)) {
                    // Status bar alpha falls linearly with the slide: at offset 0.5 it is
                    // (int)(255 - 127.5) = 127.
                    window.setStatusBarColor(ColorUtils.setAlphaComponent(statusBarColor, (int)(255 - slideOffset * 255)));
                    int backgroundColor = getBackgroundColor(background);
                    window.getDecorView().setBackgroundColor(backgroundColor);
                    // Dark status bar icons are requested once the drawer is more than 40% open
                    // and its colour contrasts less than 3:1 with white, that is, when the drawer
                    // is light.
                    if (SDK_INT >= M)
                        setSystemUiVisibility(ColorUtils.calculateContrast(WHITE, backgroundColor) < 3.0f && slideOffset > .4 ? SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
                }
            }
            contentChild.setRadius(style.radius * slideOffset);
            // Scale blends linearly from 1 to style.scale: with 0.8 at offset 0.5 it is 1 - 0.5 +
            // 0.4 = 0.9.
            float scale = 1 - slideOffset + style.scale * slideOffset;
            contentChild.setScaleY(scale);
            contentChild.setScaleX(scale);
            contentChild.setCardElevation(style.elevation * slideOffset);
            // Cards shift right when rtl matches whether the drawer is away from the start edge,
            // as with an end drawer in right-to-left or a start drawer in left-to-right, and shift
            // left otherwise.
            boolean positive = rtl == (absGravityDrawer != absGravityStart);
            float dimension = drawerView.getWidth();
            // With a 300-pixel drawer, elevation 15 and full opening at scale 0.8: 300 - 300 / 15
            // / 0.8 = 275, so the card moves 275 pixels.
            float translationX = dimension - dimension / style.elevation / scale;
            contentChild.setX((positive ? slideOffset : -slideOffset) * translationX);
        }
    }

    @Override
    public void openDrawer(@NonNull View drawerView, boolean allowDrawerViewGesture) {
        super.openDrawer(drawerView, allowDrawerViewGesture);
        // Posted so that it runs after the open request; the cards are then set to offset 1 if the
        // drawer reports itself open, and to 0 otherwise.
        post(() -> applySlideOffset(drawerView, isDrawerOpen(drawerView) ? 1 : 0));
    }

    @Override
    public void addView(@NonNull View child, ViewGroup.LayoutParams params) {
        // Routing through addView(View) wraps children that arrive with layout params, as from
        // inflation, in a card too.
        child.setLayoutParams(params);
        addView(child);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerView != null) applySlideOffset(drawerView, isDrawerOpen(drawerView) ? 1 : 0);
    }

    @Override
    public void addView(View child) {
        // Navigation views go straight into the layout so DrawerLayout treats them as drawers;
        // everything else goes into a card in the content container.
        if (child instanceof NavigationView) super.addView(child);
        else {
            CardView contentChild = new CardView(getContext());
            contentChild.setRadius(0);
            contentChild.addView(child);
            contentChild.setCardElevation(0);
            if (SDK_INT < LOLLIPOP) contentChild.setContentPadding(-6, -9, -6, -9);
            contentContainer.addView(contentChild);
        }
    }

    private static class DrawerStyle {
        private float
                radius,
                scale = 1,
                elevation = 0;
    }
}
