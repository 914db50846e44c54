/*
 * Checks the timing and counting rules behind the features: the chop threshold and return window,
 * chop pairs and the chop setting, the info and rating counters, binding without auto start, the
 * pre-Marshmallow path and the vibrate and emulator cases. ChopDetector is driven directly with
 * hand-built events; the other rules go through the started app and its preferences. Time is
 * advanced in two ways: the detector test sleeps the real clock, while the app-level tests advance
 * Robolectric's main-looper clock.
 */
package mobi.nortalia.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules that those features rest on.
 */
public class RulesTest extends AppHost {

    /**
     * Counts detector callbacks; the lambda in the first test increments it.
     */
    private int chops;

    /**
     * Sends one event of (x, y, 0) from a new accelerometer sensor straight to the detector,
     * bypassing SensorManager.
     */
    private void swing(ChopDetector detector, float x, float y) {
        detector.onSensorChanged(SensorEventBuilder.newBuilder(
                ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, 0}).build());
    }

    private void letPass(int millis) {
        // Advances only Robolectric's main-looper clock and runs tasks that fall due, unlike the
        // real Thread.sleep used for the detector.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void chopThresholdFallsWithSensitivityAndTheReturnSwingMustComeWithin256ms() throws Exception {
        // At sensitivity 75 a swing of 20 counts nothing. A swing of 30 with y 1 also counts
        // nothing, although AppHost.chop's 30 with y -1 toggles the app at this same default.
        ChopDetector detector = new ChopDetector(() -> chops++, 75);
        swing(detector, 20, -1);
        swing(detector, -1, -1);
        assertEquals(0, chops);
        swing(detector, 30, 1);
        swing(detector, -1, -1);
        assertEquals(0, chops);

        // Raising the sensitivity to 90 lowers the threshold enough for a swing of 20, so the same
        // pair now counts one chop.
        detector.setSensitivity(90);
        swing(detector, 20, -1);
        swing(detector, -1, -1);
        assertEquals(1, chops);

        swing(detector, 20, -1);
        // 300 ms exceeds the 256 ms allowed for the return, so the second pair adds no chop.
        Thread.sleep(300); // the detector reads the system clock
        swing(detector, -1, -1);
        assertEquals(1, chops);
    }

    @Test
    public void chopsToggleOnlyInPairsWithin1024msWhileChopIsOnAndFollowTheSensitivityAtOnce() throws Exception {
        Sensor accelerometer = addAccelerometer();
        addCamera("0");
        start();

        // These two chops are 1100 ms apart, more than 1024, so they form no pair and the torch
        // lit at start stays on.
        chop(accelerometer, 30);
        letPass(1100);
        chop(accelerometer, 30);
        assertTrue(cameras().getTorchMode("0"));

        // With "chop" off, a further chop changes nothing. Re-enabling with sensitivity 90 takes
        // effect without a restart, and two chops of 15 then toggle the torch off.
        prefs().edit().putBoolean("chop", false).commit();
        chop(accelerometer, 30);
        assertTrue(cameras().getTorchMode("0"));

        letPass(1100);
        prefs().edit().putBoolean("chop", true).putInt("chop_sensitivity", 90).commit();
        chop(accelerometer, 15);
        chop(accelerometer, 15);
        assertFalse(cameras().getTorchMode("0"));
    }

    @Test
    public void infoShowsOnTheFirstAndEvery12thFlashAndRatingOnEvery12thOffUntilRatedOrThe50th() throws Exception {
        addCamera("0");
        // Starting at count 12 shows no info title, and the following off tap shows no rating
        // dialog.
        prefs().edit().putInt("count", 12).commit();
        FlashActivity activity = start();
        TextView title = activity.findViewById(R.id.infoTitle);
        assertEquals("", title.getText().toString());
        click(activity, R.id.btn);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // From count 23 the next tap shows the compatibility info and the tap after it asks for a
        // rating.
        prefs().edit().putInt("count", 23).commit();
        click(activity, R.id.btn);
        assertEquals(activity.getString(R.string.info_compatible), title.getText().toString());
        click(activity, R.id.btn);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // reset clears the latest dialog, so the null check below sees only dialogs shown after
        // this point.
        ShadowAlertDialog.reset();
        // With "rated" true, two more taps from count 35 show no dialog.
        prefs().edit().putInt("count", 35).putBoolean("rated", true).commit();
        click(activity, R.id.btn);
        click(activity, R.id.btn);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // From count 50 a tap must leave "rated" false, as the default of true in the check
        // proves.
        prefs().edit().putInt("count", 50).commit();
        click(activity, R.id.btn);
        assertFalse(prefs().getBoolean("rated", true));
    }

    @Test
    public void withoutAutoTheServiceBindsForASavedOnStateOrOnTheFirstTap() throws Exception {
        addCamera("0");
        // With "auto" off, start binds nothing and shows off. The first tap must bind and light
        // camera "0".
        prefs().edit().putBoolean("auto", false).commit();
        FlashActivity activity = start();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(R.drawable.off, image(activity, R.id.btn));

        click(activity, R.id.btn);
        assertTrue(cameras().getTorchMode("0"));
        assertEquals(R.drawable.on, image(activity, R.id.btn));

        started.pause().stop().destroy();
        // A saved on state alone makes the next start show the button on.
        prefs().edit().putBoolean("state", true).commit();
        activity = start();
        assertEquals(R.drawable.on, image(activity, R.id.btn));
    }

    @Test
    public void beforeMarshmallowATorchSavedOnBeforeARestartSwitchesOffAndThenLightsCamera0() throws Exception {
        // Sets SDK_INT to 22 through reflection, and no camera is added. The saved on state flips
        // to off on the first tap and back to on with the second.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        prefs().edit().putBoolean("state", true).commit();
        FlashActivity activity = start();

        click(activity, R.id.btn);
        assertFalse(prefs().getBoolean("state", true));
        click(activity, R.id.btn);
        assertTrue(prefs().getBoolean("state", false));
        assertEquals(R.drawable.on, image(activity, R.id.btn));
    }

    @Test
    public void vibrateSettingOffLeavesTheTapWithoutVibration() throws Exception {
        addCamera("0");
        // With vibration off, the tap still turns the torch off.
        prefs().edit().putBoolean("vibrate", false).commit();
        FlashActivity activity = start();

        click(activity, R.id.btn);
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertFalse(cameras().getTorchMode("0"));
    }

    @Test
    public void onAnEmulatorTheFlashSwitchesWithoutTheCamera() throws Exception {
        // A fingerprint starting with "generic" makes Helper.isEmulator true. With no camera
        // added, the button still starts on, and a tap turns it off and saves state false.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:14/UE1A/1:userdebug/dev-keys");
        FlashActivity activity = start();

        assertEquals(R.drawable.on, image(activity, R.id.btn));
        click(activity, R.id.btn);
        assertEquals(R.drawable.off, image(activity, R.id.btn));
        assertFalse(prefs().getBoolean("state", true));
    }
}
