/*
 * Holds the device SDK level and mutable status, link and success fields.
 */
package raltalix.core;

import android.os.Build;

public final class BuildInfo
{
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    public int status;
    public String link;
    public boolean success;
}
