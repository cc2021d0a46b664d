/*
 * Handles a broadcast that dismisses notification 262 and stops the screenshot service. It uses
 * the intent stored in Main when there is one and a fresh explicit intent otherwise.
 */
package raltalix.core;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import raltalix.reversify.Main;
import raltalix.reversify.ShibaUtils;

public final class ScreenshotCancel extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = ShibaUtils.notificationManager;
        if (nm != null)
            nm.cancel(262);
        try {
            Intent serviceIntent = Main.screenshotServiceIntent;
            if (serviceIntent != null)
                context.stopService(serviceIntent);
            else context.stopService(new Intent(context, ShibaUtils.ScreenshotServer.class));
        } catch (Exception x) {
            // A failed stop is retried once with the explicit intent, and a second failure is
            // ignored.
            try {
                context.stopService(new Intent(context, ShibaUtils.ScreenshotServer.class));
            } catch (Exception ignored) {}
        }
    }
}
