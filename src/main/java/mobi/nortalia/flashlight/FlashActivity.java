/*
 * Main flashlight screen. It binds to the configured service class, takes the service's
 * FlashController and hands itself to the service through addActivityCallback, then drives the
 * torch from the big button and the front/back switch. The glow, button image and switch icon
 * follow the onFlashOn and onFlashOff callbacks. A persisted usage count and rated flag decide
 * when the compatibility info and the rating prompt appear. The menu button opens a popup that
 * shares the options-menu handling.
 */
package mobi.nortalia.flashlight;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class FlashActivity extends Activity implements FlashController.Actions {

    /**
     * The first flash-on, and every count that is a multiple of 12, shows the compatibility info.
     * On flash-off, a multiple-of-12 count also opens the rating prompt unless the app is marked
     * rated.
     */
    protected final static int SHOW_INFO_AND_RATING_FREQUENCY = 12;

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;

    private Helper helper;
    private MediaPlayer soundOff, soundOn;
    private FlashController controller;
    /**
     * In-memory copy of the "count" preference. count() refreshes it, and rate() reads it later.
     */
    protected int count = 0;
    /**
     * isBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so myUnbindService can unbind a connection that has not completed
     * yet.
     */
    private boolean isBound = false;
    private boolean bindRequested = false;
    /**
     * Selects which torches switchFlash lights. It starts rear-only, and only the front/back
     * switch changes it.
     */
    private boolean back = true, front = false, rated;

    /**
     * Must be non-null by the time onCreate runs, or onCreate throws before anything is bound.
     */
    protected Class serviceClass;

    private ImageView btn, menu, frontBackSwitch;
    protected ImageView monetizeBtn, monetizeArrow;
    private ViewSwitcher glow;
    private LinearLayout info;
    private TextView infoTitle, infoDescription;
    protected boolean monetizeBtnEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(serviceClass==null)throw new IllegalArgumentException("Please configure FlashActivity!");

        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // When "auto" is on (its default), or the persisted state says the flash is already on,
        // the service is asked to start.
        boolean isAuto = prefs.getBoolean("auto", true);
        boolean isOn = prefs.getBoolean(FlashPreference.KEY_STATE, false);

        // On O and later the activity binds only when a start is wanted, so the first button tap
        // binds instead. Older versions always bind and pass the flag through the "start" extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isAuto || isOn) {
                myBindService(true);
            }
        }
        else {
            myBindService(isAuto || isOn);
        }

        setContentView(R.layout.activity_flashlight);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        helper = new Helper(this);

        glow = findViewById(R.id.glow_switcher);
        info = findViewById(R.id.info);
        infoTitle = findViewById(R.id.infoTitle);
        infoDescription = findViewById(R.id.infoDescription);

        menu = findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(menu);
            }
        });

        monetizeArrow = findViewById(R.id.monetizeArrow);
        monetizeBtn = findViewById(R.id.monetizeBtn);
        monetizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monetizeBtnClick();
            }
        });

        btn = findViewById(R.id.btn);
        btn.setOnClickListener(new OnButtonClickListener());
        // The switch gets its listeners and becomes visible only in onFrontFlashDetected.
        frontBackSwitch = findViewById(R.id.frontBackBtn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Players are created only once per resume and only when sound is enabled; onPause releases
        // them, so they are rebuilt on the next resume.
        if (prefs.getBoolean("sound", false) && soundOn == null) {
            soundOn = MediaPlayer.create(getApplicationContext(), R.raw.click);
            soundOff = MediaPlayer.create(getApplicationContext(), R.raw.click);
            soundOff.setVolume(.6f, .6f);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (soundOn != null) {
            soundOn.release();
            soundOn = null;
        }
        if (soundOff != null) {
            soundOff.release();
            soundOff = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_preference) {
            startActivity(new Intent(this, FlashPreference.class));
            return true;
        }
        else if (id == R.id.action_rate) {
            helper.actionRate();
            return true;
        }
        else if (id == R.id.action_share) {
            helper.actionShare();
            return true;
        }
        else if (id == R.id.action_contact) {
            helper.actionContact();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // myUnbindService turns the torch off silently before unbinding if the controller reports
        // it on.
        myUnbindService();
    }

    private void myBindService(boolean start) {
        // Guards against binding twice once connected. The extras tell the service to run in the
        // foreground and whether to light the torch.
        if (isBound) {
            return;
        }

        Intent i = new Intent(this, serviceClass);
        i.putExtra("foreground", true);
        i.putExtra("start", start);
        bindService(i, connection, BIND_AUTO_CREATE);
        bindRequested = true;
    }

    private void myUnbindService() {
        if (!bindRequested) {
            return;
        }

        // Turn the flash off before unbinding
        if (isBound && controller.isOn()) {
            controller.off(false);
        }

        unbindService(connection);
        // Clearing both flags lets a later myBindService bind again.
        isBound = false;
        bindRequested = false;
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. Then the torch is switched off with vibration, but
        // only if a controller is connected.
        super.onBackPressed();

        if (isBound) {
            controller.off(true);
        }
    }

    /**
     * The binder is cast to FlashService.LocalBinder, so the service must run in this process.
     * controller stays null until this runs, which is why the click paths check isBound first.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            FlashService.LocalBinder binder = (FlashService.LocalBinder) service;
            FlashService s = binder.getService();
            controller = s.getController();
            s.addActivityCallback(FlashActivity.this);
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The stale controller reference stays but is no longer used
            // by the guarded paths.
            isBound = false;
        }
    };

    private class OnButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // If the service is not bound yet, bind it and start the flash
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isBound) {
                myBindService(true);
            }
            else if (isBound) {
                // Toggles using the current back/front selection, with vibration.
                controller.switchFlash(back, front, true);
            }
        }
    }

    @Override
    public void onFlashOn(boolean back, boolean front) {
        if (soundOn != null) {
            soundOn.start();
        }
        // count() increments and stores the count before the check below. For example, the first
        // flash ever makes count 1 and shows the info; later it shows at 12, 24 and so on.
        count();
        glow.setDisplayedChild(1);

        btn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.on));

        if (count == 1 || count % SHOW_INFO_AND_RATING_FREQUENCY == 0) {
            String text = Helper.getMarketDeviceName() + " ✓";
            showInfo(getString(R.string.info_compatible), text, 4000, false);
        }

        // The icon shows the camera a tap would move to: the rear icon while the front is lit, the
        // front icon otherwise.
        if (front) {
            frontBackSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_rear));
        }
        else {
            frontBackSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_front));
        }
    }

    @Override
    public void onFlashOff() {
        if (soundOff != null) {
            soundOff.start();
        }
        // Uses the count stored by the preceding onFlashOn.
        rate();
        glow.setDisplayedChild(0);
        btn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.off));
    }

    @Override
    public void onFrontFlashDetected() {
        initFrontBackSwitchButton();
    }

    private void initFrontBackSwitchButton() {
        frontBackSwitch.setVisibility(View.VISIBLE);

        frontBackSwitch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // switchFlash toggles on the persisted state, so the torch is turned off first.
                // That way the following call always turns it on, here with both cameras lit.
                controller.off(false);
                back = true;
                front = true;
                controller.switchFlash(back, front, true);
                frontBackSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_rear));
                return true;
            }
        });

        frontBackSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reason as the long press: forcing off makes switchFlash light the new
                // selection instead of toggling it off.
                controller.off(false);
                // If both camera on, switch to back-only mode
                if (back && front) {
                    back = true;
                    front = false;
                }
                else {
                    // Swaps single-camera modes. For example, back=true, front=false becomes
                    // back=false, front=true.
                    back = !back;
                    front = !front;
                }
                controller.switchFlash(back, front, true);
                if (front) {
                    frontBackSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_rear));
                }
                else {
                    frontBackSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_front));
                }
            }
        });
    }

    @Override
    public void onFlashError(String errorMessage) {
        Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Reads the stored count and rated flag. When rated and the count is a multiple of 50, the
     * stored flag is cleared so the prompt can return. For example, a stored 50 clears it and
     * becomes 51. Then it increments and commits. The in-memory rated field keeps the old value,
     * but rate() re-reads the preference.
     */
    protected void count() {
        count = prefs.getInt("count", 0);
        rated = prefs.getBoolean("rated", false);
        if (rated && count % 50 == 0) {
            prefsEditor.putBoolean("rated", false);
        }
        count++;
        prefsEditor.putInt("count", count);
        prefsEditor.commit();
    }

    /**
     * Fades the info panel in over 1 s, and fillAfter holds it visible. When the fade-in ends, the
     * fade-out starts and waits delay ms before its own 1 s fade. With delay 4000 that is 1 s in,
     * 4 s shown and 1 s out. The monetize arrow shares both animations when arrow is true.
     */
    protected void showInfo(String title, String description, int delay, final boolean arrow) {
        infoTitle.setText(title);
        infoDescription.setText(description);

        AlphaAnimation showInfo = new AlphaAnimation(0.0f, 1.0f);
        showInfo.setDuration(1000);
        showInfo.setFillAfter(true);
        info.startAnimation(showInfo);
        if (arrow) {
            monetizeArrow.startAnimation(showInfo);
        }

        final AlphaAnimation hideInfo = new AlphaAnimation(1.0f, 0.0f);
        hideInfo.setDuration(1000);
        hideInfo.setFillAfter(true);
        hideInfo.setStartOffset(delay);

        showInfo.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                info.startAnimation(hideInfo);
                if (arrow) {
                    monetizeArrow.startAnimation(hideInfo);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getApplicationContext(), v);
        // setGravity on PopupMenu exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popup.setGravity(Gravity.END);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Routes popup items through onOptionsItemSelected so both menus share one
                // handler.
                return onOptionsItemSelected(item);
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_main, popup.getMenu());
        popup.show();
    }

    protected void rate() {
        rated = prefs.getBoolean("rated", false);
        // count > 0 excludes the initial 0, which is also a multiple of 12. For example, count 24
        // with rated false opens the prompt.
        if (!rated && count > 0 && count % SHOW_INFO_AND_RATING_FREQUENCY == 0) {
            helper.actionRate();
        }
    }

    // Marks the app as rated so the rating prompt is no longer shown
    public void rateCallback() {
        rated = true;
        prefsEditor.putBoolean("rated", rated);
        prefsEditor.commit();
    }

    public void monetizeBtnClick() {
        // to be overriden
    }
}
