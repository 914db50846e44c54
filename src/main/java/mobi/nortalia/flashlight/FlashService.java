/*
 * Runs the flashlight from a started or bound service that owns one FlashController, built lazily
 * in init with the configured activity and widget classes and this service as its callback. Start
 * and bind intents carry boolean extras ("switch", "start", "foreground"), and init turns them
 * into controller calls and foreground state. init then restarts a timer that keeps a short
 * partial wake lock held while the light is on. Controller events update cached state and are
 * forwarded to the activity callback, which is sent that state when it registers. Subclasses must
 * set activityClass and widgetClass before onStartCommand or onBind.
 */
package mobi.nortalia.flashlight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class FlashService extends Service implements FlashController.Actions {
    public final static String NOTIFICATION_CHANNEL = "mobi.nortalia.flashlight.notifications.channel";
    public final static int NOTIFICATION_ID = 1;
    public final static String NOTIFICATION_TURN_OFF = "turn_off";
    protected FlashController controller;
    protected Class activityClass;
    protected Class widgetClass;
    private final IBinder binder = new LocalBinder();
    private Timer timer;
    /**
     * Sides last reported by onFlashOn, kept so updateActivityCallback can replay them to an
     * activity that registers later.
     */
    private boolean back;
    private boolean front;
    private boolean frontFlashDetected;
    private FlashController.Actions activityCallback;

    /**
     * Set by myStartForeground and cleared by myStopForeground, so onFlashOff only stops the
     * service when it had been promoted to foreground.
     */
    private boolean foreground;

    public FlashService() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (activityClass == null || widgetClass == null) {
            throw new IllegalArgumentException("Please configure FlashService!");
        }
        init(intent);
        // Not sticky: after killing the service the system does not restart it unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (activityClass == null || widgetClass == null) {
            throw new IllegalArgumentException("Please configure FlashService!");
        }
        init(intent);
        return binder;
    }

    /**
     * Builds the ongoing notification; tapping it opens activityClass with NOTIFICATION_TURN_OFF
     * set to true. On Android O and later the channel must exist before posting, and creating it
     * on every call leaves an existing channel in place.
     */
    private Notification getNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "Background Flashlight Service", NotificationManager.IMPORTANCE_LOW);
            mNotifyMgr.createNotificationChannel(channel);
        }
        Intent notificationIntent = new Intent(this, activityClass);
        notificationIntent.putExtra(NOTIFICATION_TURN_OFF, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_description))
                .setSmallIcon(R.drawable.ic_notification_on)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // Context.getColor only exists from API 23 (M), so older versions keep the default
        // notification color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notification.setColor(getColor(R.color.colorAccent));
        }
        return notification.build();
    }

    private void myStartForeground() {
        startForeground(NOTIFICATION_ID, getNotification());
        foreground = true;
    }

    private void init(Intent intent) {
        // Only the first init builds the controller; later calls reuse it and its flash state.
        if (controller == null) controller = new FlashController(this, activityClass, widgetClass, this);
        if (intent != null) {
            // Order matters: "switch" toggles first, then "start" turns the light on only if it is
            // still off. With both extras, a light that was on is switched off and then back on,
            // so it always ends up on.
            if (intent.getBooleanExtra("switch", false)) controller.switchFlash(true, false, true);
            if (intent.getBooleanExtra("start", false)) {
                if (!controller.isOn()) {
                    controller.on(true, false, true);
                }
            }
            // A service launched with startForegroundService, as FlashWidgetReceiver does on O and
            // later, must call startForeground. When the light is off, the service is therefore
            // promoted and immediately demoted, which also stops it.
            if (intent.getBooleanExtra("foreground", false)) {
                if (controller.isOn()) {
                    myStartForeground();
                } else {
                    myStartForeground();
                    myStopForeground();
                }
            }
        }

        PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashLight::WakeLock");

        // Each init replaces the timer, so repeated starts, binds or getController calls leave
        // only one wake-lock task running.
        if (timer != null) timer.cancel();

        timer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                if (controller.isOn()) {
                    // The lock expires after 1000 ms and is re-acquired every 1000 ms, so the CPU
                    // is held awake only while the flash is on and for at most about a second
                    // after it turns off.
                    wakeLock.acquire(1000);
                }
            }
        };
        timer.scheduleAtFixedRate(updateTask, 0, 1000);
    }

    private void myStopForeground() {
        // true also removes the notification; stopSelf then ends the started service, although a
        // bound client keeps it alive.
        stopForeground(true);
        foreground = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller != null) controller.onDestroy();
        if (timer != null) timer.cancel();
    }

    public class LocalBinder extends Binder {
        /**
         * Lets a client in the same process reach this instance directly to call getController or
         * addActivityCallback.
         */
        FlashService getService() {
            return FlashService.this;
        }
    }

    @Override
    public void onFlashOn(boolean back, boolean front) {
        this.back = back;
        this.front = front;
        if (activityCallback != null) activityCallback.onFlashOn(back, front);
    }

    @Override
    public void onFlashOff() {
        if (activityCallback != null) activityCallback.onFlashOff();
        // Turning off ends foreground mode and stops the service, but only when it was in
        // foreground.
        if (foreground) myStopForeground();
    }

    @Override
    public void onFrontFlashDetected() {
        frontFlashDetected = true;
        if (activityCallback != null) activityCallback.onFrontFlashDetected();
    }

    @Override
    public void onFlashError(String message) {
        // With no registered activity, the error is shown as a short toast instead.
        if (activityCallback != null) activityCallback.onFlashError(message);
        else Toast.makeText(this, message,Toast.LENGTH_SHORT).show();
    }

    public FlashController getController() {
        // init(null) creates the controller if needed and skips intent handling, but it still
        // restarts the wake-lock timer.
        init(null);
        return controller;
    }

    public void addActivityCallback(FlashController.Actions callback) {
        activityCallback = callback;
        updateActivityCallback();
    }

    /**
     * Replays the current state: on with the cached sides or off, plus front-flash detection if it
     * ever happened. It reads controller, so a callback must only be added after onBind or
     * getController has created it.
     */
    private void updateActivityCallback() {
        if (controller.isOn()) {
            activityCallback.onFlashOn(back, front);
        } else {
            activityCallback.onFlashOff();
        }
        if (frontFlashDetected) activityCallback.onFrontFlashDetected();
    }

}
