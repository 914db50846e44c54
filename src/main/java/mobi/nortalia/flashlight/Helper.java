/*
 * Builds the rate dialog and the share and contact intents, and starts each through the
 * FlashActivity given at construction, which also supplies strings and the package name. The two
 * static methods read Build only: one turns maker and model into a display name, the other matches
 * known emulator signatures.
 */
package mobi.nortalia.flashlight;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * The menu's rate, share and contact actions, and what the app reads from Build.
 */
public class Helper {

    /**
     * The market scheme is opened on the device in actionRate. The https form goes into shared
     * text, where the person receiving it may not have the store app.
     */
    private static final String MARKET_URL = "market://details?id=";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    private final FlashActivity activity;

    public Helper(FlashActivity activity) {
        this.activity = activity;
    }

    /**
     * Asks for a rating; accepting opens the store page and marks the app as rated.
     */
    public void actionRate() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(MARKET_URL + activity.getPackageName())));
                        activity.rateCallback();
                    }
                })
                .setNegativeButton(R.string.rate_no, null)
                .show();
    }

    public void actionShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " "
                + STORE_URL + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)));
    }

    public void actionContact() {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps. The address comes
        // from resources.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(intent);
    }

    /**
     * The maker and model, e.g. "Nokia 7.2"; the maker is left out when the model starts with it.
     */
    public static String getMarketDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison ignores case. For maker "acme" and model "Acme X1", "acme x1" starts with
        // "acme", so the result is "Acme X1". For maker "Acme" and model "7.2" it is "Acme 7.2".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        // Only the first char is upper-cased and the rest is kept as given. An empty string makes
        // charAt(0) throw, so s must hold at least one character.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static boolean isEmulator() {
        // Any single match is enough. The tests trigger it with a fingerprint that starts with
        // "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk_");
    }
}
