/*
 * Settings screen inflated from the preferences XML. It also holds the preference keys that the
 * controller and activity read.
 */
package mobi.nortalia.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class FlashPreference extends PreferenceActivity {

    /**
     * KEY_STATE is the torch flag that FlashController writes and isOn reads. KEY_VIBRATE gates
     * vibration.
     */
    public static String KEY_STATE = "state";
    public static String KEY_VIBRATE = "vibrate";
    public static String KEY_ADS = "ads";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // If banner ad is disabled
        if (getString(R.string.admob_banner).isEmpty()) {
            getPreferenceScreen().removePreference(findPreference(KEY_ADS));
        }
    }
}
