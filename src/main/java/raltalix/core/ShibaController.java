package raltalix.core;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.MediaController;

import raltalix.reversify.R;

/**
 * A MediaController whose previous and next buttons share one listener, which tells them apart by
 * the ids R.id.prev and R.id.next. Its auto-hide can be stopped and restarted with a set timeout.
 */
public class ShibaController extends MediaController {
    private final Runnable fadeOut = this::hide;
    private int timeout = 3000;

    public ShibaController(final Context context) {
        super(context);
    }

    public void setPrevNextListeners(final View.OnClickListener listener) {
        setPrevNextListeners(listener, listener);
    }

    @Override
    public void setAnchorView(final View view) {
        super.setAnchorView(view);
        // The base class has built its buttons under the framework's ids; they take the app's.
        final Resources system = Resources.getSystem();
        findViewById(system.getIdentifier("prev", "id", "android")).setId(R.id.prev);
        findViewById(system.getIdentifier("next", "id", "android")).setId(R.id.next);
    }

    @Override
    public void show(final int timeout) {
        // The base class's own auto-hide can't be cancelled, so this class posts its own.
        super.show(0);
        stopTimeout();
        if (timeout != 0) postDelayed(fadeOut, timeout);
    }

    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    public void stopTimeout() {
        removeCallbacks(fadeOut);
    }

    public void startTimeout() {
        show(timeout);
    }
}
