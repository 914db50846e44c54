/*
 * Owns the torch hardware and the persisted on/off flag. On Android M and later, on() lights the
 * rear and/or front torch through CameraManager; on older versions it opens camera 0 in torch mode
 * with a running preview, and off() undoes whichever path ran. Each success vibrates if asked,
 * writes the state flag, posts or cancels the notification, calls the Actions listener and
 * refreshes the widget. A ChopDetector on the accelerometer lets two chops within about a second
 * toggle the rear torch. isOn() reads the preference, so the stored flag, not the hardware,
 * decides each toggle.
 */
package mobi.nortalia.flashlight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class FlashController implements SharedPreferences.OnSharedPreferenceChangeListener  {

    /**
     * The same id is used by notify and cancel, so each on replaces the notification and off
     * removes it.
     */
    public final static int NOTIFICATION_ID = 1;
    public final static String NOTIFICATION_CHANNEL = "mobi.nortalia.flashlight.notifications.channel";

    private CameraManager camManager;
    /**
     * Camera ids lit by on() on M and later. off() turns off exactly these and clears the list.
     */
    private ArrayList<String> cameraIdsMarshmallow = new ArrayList<>();

    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;

    private Handler handler;
    private SensorManager sensorManager;
    private ChopDetector chopDetector;

    private Camera camera;
    private ArrayList<Integer> cameraIds = new ArrayList<>();

    private final Class widgetClass;
    private final Class activityClass;
    private Actions listener;

    public interface Actions {
        void onFlashOn(boolean rear, boolean front);
        void onFlashOff();
        void onFrontFlashDetected();
        void onFlashError(String errorMessage);
    }

    public FlashController(Context context, Class classActivity, Class classWidget, Actions listener) {
        this.context = context;
        this.activityClass = classActivity;
        this.widgetClass = classWidget;
        this.listener = listener;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sensorManager = (SensorManager) context.getSystemService(Service.SENSOR_SERVICE);
        // The ChopListener constructor also assigns the handler field, creating a Handler on the
        // calling thread's looper.
        chopDetector = new ChopDetector(new ChopListener(), prefs.getInt("chop_sensitivity", ChopDetector.DEFAULT_CHOP_SENSITIVITY));
        sensorManager.registerListener(chopDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        // Any preference change re-reads the chop sensitivity.
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();
        // May call listener.onFrontFlashDetected while the constructor is still running.
        checkAvailability();
    }

    public void checkAvailability() {
        // The second id from getCameraIdList is treated as the front camera. If it has a flash
        // unit, the listener is told. Any exception, including an out-of-range index on a device
        // with one camera, is printed and ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (camManager != null) {
                    String cameraId = camManager.getCameraIdList()[1];
                    CameraCharacteristics characteristics = camManager.getCameraCharacteristics(cameraId);
                    Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (available) {
                        listener.onFrontFlashDetected();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        sensorManager.unregisterListener(chopDetector);
    }

    public void switchFlash(boolean back, boolean front, boolean vibrate) {
        // Decided by the persisted flag through isOn, not by querying the camera.
        if (isOn()) {
            off(vibrate);
        }
        else {
            on(back, front, vibrate);
        }
    }

    public boolean on(boolean back, boolean front, boolean vibrate) {
        // On an emulator the success path runs without touching hardware.
        if (Helper.isEmulator()) {
            onSuccess(back, front, vibrate);
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (camManager != null) {
                    if (back) {
                        // Index 0 is taken as the rear camera and index 1 as the front. Each lit
                        // id is recorded for off().
                        String rearCameraId = camManager.getCameraIdList()[0];
                        if (rearCameraId != null) {
                            camManager.setTorchMode(rearCameraId, true);
                            cameraIdsMarshmallow.add(rearCameraId);
                        }
                    }

                    if (front) {
                        String frontCameraId = camManager.getCameraIdList()[1];
                        if (frontCameraId != null) {
                            camManager.setTorchMode(frontCameraId, true);
                            cameraIdsMarshmallow.add(frontCameraId);
                        }
                    }
                }
            }
            else {
                // Ignores back/front and uses camera 0. The Camera object stays open until off()
                // stops the preview and releases it.
                camera = Camera.open(0);
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
            }
            onSuccess(back, front, vibrate);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Releases a partly opened legacy camera so it is not left held. The error message
            // goes to the listener and false is returned.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            listener.onFlashError(e.getMessage());
            return false;
        }
    }

    public boolean off(boolean vibrate) {
        if (Helper.isEmulator()) {
            offSuccess(vibrate);
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (camManager != null) {
                    for (String cameraId : cameraIdsMarshmallow) {
                        camManager.setTorchMode(cameraId, false);
                    }
                }
                // The list is cleared even when camManager is null, so stale ids never carry into
                // the next on().
                cameraIdsMarshmallow.clear();
            }
            else if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            // Also reached when no legacy camera is open, so off() still reports success and
            // clears the state.
            offSuccess(vibrate);

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            listener.onFlashError(e.getMessage());

            return false;
        }
    }

    private void onSuccess(boolean back, boolean front, boolean vibrate) {
        if (vibrate) {
            // No initial delay, then a 24 ms buzz.
            vibrate(new long[]{0, 24});
        }
        set(true);
        notificationCreate(true);
        listener.onFlashOn(back, front);
        updateWidget();
    }

    private void offSuccess(boolean vibrate) {
        if (vibrate) {
            vibrate(new long[]{0, 24});
        }
        set(false);
        notificationCancel();
        listener.onFlashOff();
        updateWidget();
    }

    private void set(boolean value) {
        prefsEditor.putBoolean(FlashPreference.KEY_STATE, value);
        // commit writes synchronously before returning.
        prefsEditor.commit();
    }

    public boolean isOn() {
        return prefs.getBoolean(FlashPreference.KEY_STATE, false);
    }

    public void vibrate(long[] pattern) {
        // Skipped when the vibrate preference is off, which defaults to on. Repeat index -1 plays
        // the pattern once.
        if (!prefs.getBoolean(FlashPreference.KEY_VIBRATE, true)) return;
        Vibrator v = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        }
        else {
            v.vibrate(pattern, -1);
        }
    }

    /**
     * Picks the image from the persisted flag. The update goes to the widget provider named by
     * widgetClass.
     */
    private void updateWidget() {
        RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget);
        if (isOn()) {
            views.setImageViewResource(R.id.widget_button, R.drawable.on);
        }
        else {
            views.setImageViewResource(R.id.widget_button, R.drawable.off);
        }
        ComponentName componentName = new ComponentName(context.getPackageName(), widgetClass.getName());
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, views);
    }

    public void notificationCreate(boolean on) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from O. The channel is submitted on every call before use.
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    "Background Flashlight Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            nm.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, activityClass);
        intent.putExtra("turn_off", true);
        // Tapping the notification opens activityClass with turn_off=true. The fixed request code
        // 0 means each call targets the same pending intent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(pi)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_description))
                .setSmallIcon(on ?  R.drawable.ic_notification_on : R.drawable.ic_notification_off)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Context.getColor exists only from API 23.
            builder.setColor(context.getColor(R.color.colorAccent));
        }

        nm.notify(NOTIFICATION_ID, builder.build());
    }

    public void notificationCancel() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        chopDetector.setSensitivity(sharedPreferences.getInt("chop_sensitivity", ChopDetector.DEFAULT_CHOP_SENSITIVITY));
    }

    /**
     * Counts chops toward a requirement of two. Each chop cancels the pending reset; if the count
     * is still short, a reset is scheduled 1024 ms later. For example, a chop at 0 ms and one at
     * 500 ms toggle the torch, but a second chop at 1100 ms starts again at 1.
     */
    private class ChopListener implements ChopDetector.ChopDetectionListener {

        private int count = 0;
        private final Runnable callback;

        ChopListener() {
            handler = new Handler();
            callback = new Runnable() {
                public void run() {
                    count = 0;
                }
            };
        }

        @Override
        public void onChop() {
            // The "chop" preference, on by default, gates the gesture.
            if (!prefs.getBoolean("chop", true)) return;
            runOnChop(2);
        }

        private void runOnChop(int requireCount) {
            count++;
            handler.removeCallbacks(callback);

            if (count >= requireCount) {
                count = 0;
                // Always toggles the rear torch alone, with vibration, regardless of the
                // activity's camera selection.
                switchFlash(true, false, true);
            }
            else {
                handler.postDelayed(callback, 1024);
            }
        }
    }
}
