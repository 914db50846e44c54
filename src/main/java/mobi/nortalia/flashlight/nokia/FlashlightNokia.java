/*
 * Wires the generic flashlight classes into one app flavor. Static fields name the concrete
 * activity, service, widget and widget receiver, and nested subclasses copy them into the base
 * classes' protected fields before delegating. The widget's click intent targets WidgetReceiver,
 * which starts Service, which builds its controller and notification from FlashlightNokia and
 * Widget. Each override assigns the fields on every call, because the base methods throw when they
 * are unset and these components are created through no-argument constructors.
 */
package mobi.nortalia.flashlight.nokia;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import mobi.nortalia.flashlight.FlashService;
import mobi.nortalia.flashlight.FlashServiceAutostart;
import mobi.nortalia.flashlight.FlashWidget;
import mobi.nortalia.flashlight.FlashWidgetReceiver;
import mobi.nortalia.flashlight_ads.FlashActivityAds;

public class FlashlightNokia extends FlashActivityAds {
    private static Class configActivityClass = FlashlightNokia.class;
    /**
     * Service here resolves to the nested FlashlightNokia.Service, not android.app.Service.
     */
    private static Class configServiceClass = Service.class;
    private static Class configWidgetClass = Widget.class;
    private static Class configWidgetReceiverClass = WidgetReceiver.class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base onCreate
        // runs.
        serviceClass = configServiceClass;
        super.onCreate(savedInstanceState);
    }

    public static class Service extends FlashService {
        public Service() {
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Set on every start and bind so the base checks pass even on a fresh instance.
            activityClass = configActivityClass;
            widgetClass = configWidgetClass;
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            activityClass = configActivityClass;
            widgetClass = configWidgetClass;
            return super.onBind(intent);
        }
    }

    public static class WidgetReceiver extends FlashWidgetReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            activityClass = configActivityClass;
            serviceClass = configServiceClass;
            widgetClass = configWidgetClass;
            super.onReceive(context, intent);
        }
    }

    public static class Widget extends FlashWidget {
        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            receiverClass = configWidgetReceiverClass;
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    public static class ServiceAutostart extends FlashServiceAutostart {
        @Override
        public void onReceive(Context context, Intent intent) {
            activityClass = configActivityClass;
            serviceClass = configServiceClass;
            super.onReceive(context, intent);
        }
    }
}
