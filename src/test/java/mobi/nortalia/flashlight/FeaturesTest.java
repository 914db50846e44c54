/*
 * Runs each user-visible feature end to end in Robolectric, starting the app through its manifest
 * launcher and checking the fake cameras, preferences, views, dialogs and started intents. Each
 * test first sets up the host (cameras, sensors, preferences, Build fields) and then starts or
 * builds the component. It taps through AppHost's click, which idles the main looper, before it
 * asserts. Intents recorded by the shadows are consumed in order, so the order of the checks
 * matters.
 */
package mobi.nortalia.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.preference.SeekBarPreference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowVibrator;

import mobi.nortalia.flashlight.nokia.FlashlightNokia;

/**
 * One test for each thing the app does, through the app as the manifest joins it.
 */
public class FeaturesTest extends AppHost {

    private boolean vibrated() {
        // Reads the shadow's current vibrating flag. Tests reset ShadowVibrator after start so
        // that vibration during start cannot satisfy a later check.
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    private int glow(FlashActivity activity) {
        // The tests treat child 1 as the lit state and child 0 as the dark state.
        return ((ViewSwitcher) activity.findViewById(R.id.glow_switcher)).getDisplayedChild();
    }

    @Test
    public void startLightsTheRearTorchInAutoMode() throws Exception {
        // One flash camera and default preferences: start alone must leave camera "0" lit, the
        // button on and the glow shown.
        addCamera("0");
        FlashActivity activity = start();

        assertTrue(activity instanceof FlashlightNokia);
        assertTrue(cameras().getTorchMode("0"));
        assertEquals(R.drawable.on, image(activity, R.id.btn));
        assertEquals(1, glow(activity));
    }

    @Test
    public void buttonTogglesTorchImageGlowStateVibrationAndSound() throws Exception {
        addCamera("0");
        // commit() writes synchronously, so the sound setting is in place before start() reads
        // preferences.
        prefs().edit().putBoolean("sound", true).commit();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each media source gets a 50 ms duration so the shadow players can prepare and start. The
        // listener collects shadows in creation order. The asserts expect the second player after
        // turning off and the first after turning on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        FlashActivity activity = start();
        // Clears vibration from start so that the check after the first tap sees only the tap's
        // vibration.
        ShadowVibrator.reset();

        click(activity, R.id.btn);
        assertFalse(cameras().getTorchMode("0"));
        assertEquals(R.drawable.off, image(activity, R.id.btn));
        assertEquals(0, glow(activity));
        // The default passed is the opposite of the expected value, so the assert holds only if
        // "state" was actually written.
        assertFalse(prefs().getBoolean("state", true));
        assertTrue(vibrated());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        click(activity, R.id.btn);
        assertTrue(cameras().getTorchMode("0"));
        assertEquals(R.drawable.on, image(activity, R.id.btn));
        assertEquals(1, glow(activity));
        assertTrue(prefs().getBoolean("state", false));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void withoutCameraTapShowsTheErrorInASnackbar() throws Exception {
        // No camera is added, so the tap has nothing to light. The snackbar text must be non-empty
        // and the button must stay off.
        FlashActivity activity = start();

        click(activity, R.id.btn);
        // The snackbar's message view comes from the support design library's resource ids.
        TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertNotNull(message);
        assertFalse(message.getText().toString().isEmpty());
        assertEquals(R.drawable.off, image(activity, R.id.btn));
    }

    @Test
    public void frontBackSwitchMovesTheTorchAndLongPressLightsBoth() throws Exception {
        addCamera("0");
        addCamera("1");
        FlashActivity activity = start();
        View frontBack = activity.findViewById(R.id.frontBackBtn);
        // The switch is visible here with two flash cameras.
        assertEquals(View.VISIBLE, frontBack.getVisibility());

        // The switch moves the light from "0" to "1" and the icon becomes ic_camera_rear. A long
        // press then lights both, and the next switch leaves only "0" lit with ic_camera_front.
        click(activity, R.id.frontBackBtn);
        assertFalse(cameras().getTorchMode("0"));
        assertTrue(cameras().getTorchMode("1"));
        assertEquals(R.drawable.ic_camera_rear, image(activity, R.id.frontBackBtn));

        // No idle follows, so the long-press effect must already be visible when it returns.
        frontBack.performLongClick();
        assertTrue(cameras().getTorchMode("0"));
        assertTrue(cameras().getTorchMode("1"));

        click(activity, R.id.frontBackBtn);
        assertTrue(cameras().getTorchMode("0"));
        assertFalse(cameras().getTorchMode("1"));
        assertEquals(R.drawable.ic_camera_front, image(activity, R.id.frontBackBtn));
    }

    @Test
    public void firstFlashShowsCompatibilityWithTheDeviceName() throws Exception {
        // With these Build values Helper.getMarketDeviceName yields "<maker> 7.2", because "7.2"
        // does not start with the maker. The description adds " ✓" after it.
        ShadowBuild.setManufacturer("Nokia");
        ShadowBuild.setModel("7.2");
        addCamera("0");
        FlashActivity activity = start();

        assertEquals(activity.getString(R.string.info_compatible),
                ((TextView) activity.findViewById(R.id.infoTitle)).getText().toString());
        assertEquals("Nokia 7.2 ✓", ((TextView) activity.findViewById(R.id.infoDescription)).getText().toString());
    }

    @Test
    public void twelfthFlashOffAsksForARatingAndAcceptingOpensTheStore() throws Exception {
        addCamera("0");
        // The stored count of 11 places this start and the following off tap at the point where
        // the rating rule fires.
        prefs().edit().putInt("count", 11).commit();
        FlashActivity activity = start();

        click(activity, R.id.btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button runs Helper.actionRate's listener: it starts the store intent and
        // then calls rateCallback, which should leave "rated" true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        // The market URI ends with the app's package name.
        assertEquals("market://details?id=mobi.nortalia.flashlight", store.getDataString());
        assertTrue(prefs().getBoolean("rated", false));
    }

    @Test
    public void menuOpensSettingsRatingShareAndContact() throws Exception {
        FlashActivity activity = start();
        click(activity, R.id.menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with each item, which skips showing and tapping the
        // popup.
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.action_preference));
        // Each getNextStartedActivity removes one intent from the queue. The order below is
        // preference screen, then share chooser, then mail; the rate item starts nothing by
        // itself.
        assertEquals(FlashPreference.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.action_rate));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the original ACTION_SEND intent in EXTRA_INTENT; its text must end
        // with the package query.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=mobi.nortalia.flashlight"));

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.action_contact));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void settingsShowEverySwitchAndTheChopSensitivity() {
        // The settings activity is built directly, without the launcher.
        PreferenceActivity settings = Robolectric.buildActivity(FlashPreference.class).setup().get();

        for (String key : new String[]{"auto", "sound", "vibrate", "chop", "ads"}) {
            assertTrue(key, settings.findPreference(key) instanceof SwitchPreference);
        }
        SeekBarPreference sensitivity = (SeekBarPreference) settings.findPreference("chop_sensitivity");
        // 75 is the default sensitivity, the same value RulesTest gives ChopDetector.
        assertEquals(75, sensitivity.getProgress());
    }

    @Test
    public void twoChopsToggleTheRearTorch() throws Exception {
        Sensor accelerometer = addAccelerometer();
        addCamera("0");
        start();

        // Two chops in a row toggle the torch that start lit, so it ends off.
        chop(accelerometer, 30);
        chop(accelerometer, 30);
        assertFalse(cameras().getTorchMode("0"));
    }

    @Test
    public void notificationShowsWhileOnAndTheForegroundServiceStopsWhenOff() throws Exception {
        addCamera("0");
        // The service is started directly, so the activity and its binding take no part.
        Intent intent = new Intent(app, FlashlightNokia.Service.class)
                .putExtra("start", true).putExtra("foreground", true);
        ServiceController<FlashlightNokia.Service> service =
                Robolectric.buildService(FlashlightNokia.Service.class, intent).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // The notification must name the app, show the description and open the launcher class
        // when tapped, while the service stays in the foreground.
        Notification notification = shadowOf(manager).getNotification(FlashController.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.notification_description), shadowOf(notification).getContentText());
        assertEquals(FlashlightNokia.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // Turning off must cancel the notification, leave the foreground and stop the service.
        service.get().getController().off(false);
        assertNull(shadowOf(manager).getNotification(FlashController.NOTIFICATION_ID));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void widgetTapReachesTheServiceWhichTogglesTheTorchAndTheImage() {
        addCamera("0");
        // Relies on AppHost's WidgetHost shadow, so the service's provider-wide update reaches the
        // widget created here.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(FlashlightNokia.Widget.class, R.layout.widget);

        widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
        idle();
        // The tap's pending intent is recorded as a started service but not run, so the test
        // builds and starts that service itself from the same intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FlashlightNokia.Service.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(FlashlightNokia.Service.class, intent).create().startCommand(0, 1);

        assertTrue(cameras().getTorchMode("0"));
        ImageView button = widgets.getViewFor(id).findViewById(R.id.widget_button);
        // The widget's image changes only because the update passes through WidgetHost to this
        // widget id.
        assertEquals(R.drawable.on, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backTurnsTheTorchOffWithVibrationAndClosingUnbinds() throws Exception {
        addCamera("0");
        FlashActivity activity = start();
        ShadowVibrator.reset();

        // Back must switch the torch off and vibrate.
        activity.onBackPressed();
        assertFalse(cameras().getTorchMode("0"));
        assertTrue(vibrated());

        // A second activity is started; its tap must leave the torch on, and tearing down its
        // controller must turn it off again and unbind.
        click(start(), R.id.btn);
        assertTrue(cameras().getTorchMode("0"));
        started.pause().stop().destroy();
        idle();
        assertFalse(cameras().getTorchMode("0"));
        // A non-empty unbound list shows that the destroyed activity released its service
        // connection.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void adsComeOnFromTheSecondFlashTheInterstitialEndsInThanksAndTheSwitchTurnsThemOff() throws Exception {
        addCamera("0");
        FlashActivity first = start();
        // The banner is hidden on the first run. Two taps on it must set "ads" to true for the
        // next start.
        assertEquals(View.GONE, first.findViewById(R.id.adView).getVisibility());
        click(first, R.id.btn);
        click(first, R.id.btn);
        assertTrue(prefs().getBoolean("ads", false));
        started.pause().stop().destroy();

        FlashActivity second = start();
        assertEquals(View.VISIBLE, second.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.monetizeBtn).getVisibility());
        // On show, the InterstitialAd reports opened and then closed at once, so the closed
        // handling, which shows the thanks title, runs within this click.
        click(second, R.id.monetizeBtn);
        assertEquals(second.getString(R.string.thanks),
                ((TextView) second.findViewById(R.id.infoTitle)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.monetizeBtn).getVisibility());

        // Turning the switch off and restarting must hide both the banner and the monetize button.
        prefs().edit().putBoolean("ads", false).commit();
        started.pause().stop().destroy();
        FlashActivity third = start();
        assertEquals(View.GONE, third.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.monetizeBtn).getVisibility());
    }

    @Test
    public void bootReachesTheConfiguredAutostartReceiver() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The first receiver for BOOT_COMPLETED must be the autostart receiver. The broadcast has
        // no assertion after it, so it only has to be delivered without throwing.
        assertEquals(FlashlightNokia.ServiceAutostart.class,
                shadowOf(app).getReceiversForIntent(boot).get(0).getClass());
        app.sendBroadcast(boot);
        idle();
    }
}
