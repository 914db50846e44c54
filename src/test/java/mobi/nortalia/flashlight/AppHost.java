/*
 * Shared Robolectric fixtures for the app's tests. They add cameras that report a flash, an
 * accelerometer, chop gestures and default preferences, and they start whatever activity the
 * manifest declares as launcher. The @Config shadow applies to every subclass, so widget updates
 * made by provider reach the views of created widgets. `started` keeps the controller of the
 * latest start so tests can drive its lifecycle. Tests call idle after start and after clicks so
 * that main-looper work has run before they assert.
 */
package mobi.nortalia.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part in the tests: the device's cameras and accelerometer, and the launcher start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WidgetHost.class)
public abstract class AppHost {

    /** The home screen's part that Robolectric lacks: an update by provider reaches its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Forwards to the id-array overload with every widget id of this provider. Views made by
         * createWidget then receive the RemoteViews; with no widgets the array is empty and
         * nothing changes.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until start() runs; each start overwrites it, so a test must tear down an earlier
     * activity through it before starting the next.
     */
    protected ActivityController<? extends Activity> started;

    /** A camera with a flash. */
    protected void addCamera(String id) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only the flash-available key is set. The id passed in is the one getTorchMode takes
        // later, e.g. "0".
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        cameras().addCamera(id, characteristics);
    }

    protected ShadowCameraManager cameras() {
        // Each call fetches the shadow of the same CameraManager service, so cameras added earlier
        // remain visible to the app and to later checks.
        return shadowOf(app.getSystemService(CameraManager.class));
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the manifest's launcher activity; the service is bound as the system binds it. */
    protected FlashActivity start() throws Exception {
        // The class is taken from the manifest's launcher intent rather than named here, so the
        // tests follow the manifest. If no launcher is declared, getLaunchIntentForPackage returns
        // null and the next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, postCreate, resume and visible. The idle that follows runs
        // work posted during those steps before the caller asserts.
        started = Robolectric.buildActivity(activityClass, launcher).setup();
        idle();
        // Throws ClassCastException if the launcher is not a FlashActivity.
        return (FlashActivity) started.get();
    }

    protected void idle() {
        // Runs every main-looper task that is due now; without it, work posted by a click has not
        // happened yet when the test reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected Sensor addAccelerometer() {
        // Callers add it before start(), as every test here does.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /** One chop: a swing of strength x, then the return. */
    protected void chop(Sensor sensor, float x) {
        // Sends two events to every registered listener: (x, -1, 0), then (-1, -1, 0). For
        // example, chop(sensor, 30) sends a swing of 30 followed by a return of -1.
        for (float value : new float[]{x, -1}) {
            shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, new float[]{value, -1, 0}).build());
        }
    }
}
