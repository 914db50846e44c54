/*
 * Receiver base class whose onReceive only checks that a subclass has set activityClass and
 * serviceClass, throwing IllegalArgumentException if either is null.
 */
package mobi.nortalia.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FlashServiceAutostart extends BroadcastReceiver {
    protected Class activityClass;
    protected Class serviceClass;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activityClass == null || serviceClass == null) throw new IllegalArgumentException("Please configure FlashServiceAutostart!");
    }
}
