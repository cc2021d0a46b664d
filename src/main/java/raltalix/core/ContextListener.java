/*
 * Single-method callback that receives a non-null Android Context.
 */
package raltalix.core;

import android.content.Context;

import androidx.annotation.NonNull;

public interface ContextListener {
    void onContextReady(@NonNull Context context);
}
