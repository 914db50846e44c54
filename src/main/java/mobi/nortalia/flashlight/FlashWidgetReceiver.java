/*
 * Handles the widget button broadcast by starting the configured service with the "switch" and
 * "foreground" extras, so the service toggles the flash and manages its notification.
 */
package mobi.nortalia.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class FlashWidgetReceiver extends BroadcastReceiver {
    protected Class activityClass;
    protected Class serviceClass;
    protected Class widgetClass;

    public FlashWidgetReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (serviceClass == null || activityClass == null || widgetClass == null) throw new IllegalArgumentException("Please configure FlashWidgetReceiver!");

        Intent serviceIntent = new Intent(context, serviceClass);
        serviceIntent.putExtra("switch", true);
        serviceIntent.putExtra("foreground", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a background app must use startForegroundService, which obliges the
            // service to call startForeground soon after; the "foreground" extra makes
            // FlashService do so.
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
