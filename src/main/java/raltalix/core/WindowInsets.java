/*
 * Holds the two bar colours set by the caller and reads the status and navigation bar heights from
 * the platform's dimension resources on demand.
 */
package raltalix.core;

import android.content.res.Resources;

/**
 * Bar colours and heights for the translucent bars of API 19 and 20.
 */
public final class WindowInsets
{
    public int statusBarColor;
    public int navigationBarColor;

    public void setColors(final int statusBarColor, final int navigationBarColor) {
        this.statusBarColor = statusBarColor;
        this.navigationBarColor = navigationBarColor;
    }

    public Insets getInsets() {
        return new Insets();
    }

    public static final class Insets
    {
        public int getTop() {
            return dimension("status_bar_height");
        }

        public int getBottom() {
            return dimension("navigation_bar_height");
        }

        // 0 when the platform has no such dimension.
        private static int dimension(final String name) {
            // The framework's own resources, so the height is the platform's value converted to
            // pixels for the display, not one from the app's resources.
            final Resources resources = Resources.getSystem();
            final int id = resources.getIdentifier(name, "dimen", "android");
            return id > 0 ? resources.getDimensionPixelSize(id) : 0;
        }
    }
}
