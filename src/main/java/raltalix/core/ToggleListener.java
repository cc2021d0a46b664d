package raltalix.core;

/**
 * Single-method callback taking a boolean flag; RecentAdapter's swipe handler calls it with true.
 */
public interface ToggleListener {
    void onToggled(final boolean isEnabled);
}
