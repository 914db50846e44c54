/*
 * Adds AdMob ads to FlashActivity: a banner, and an interstitial behind the monetize button. Each
 * is enabled only when its ad-unit string resource is non-empty. Whether ads show at all comes
 * from the FlashPreference.KEY_ADS preference, which onStart reads and count turns on at a point
 * in the usage count. The interstitial reveals the button once it has loaded, is shown on click,
 * and is reloaded after it closes.
 */
package mobi.nortalia.flashlight_ads;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import mobi.nortalia.flashlight.FlashActivity;
import mobi.nortalia.flashlight.FlashPreference;

public class FlashActivityAds extends FlashActivity {

    private InterstitialAd mInterstitialAd;
    private AdView adView;
    private boolean monetizeBannerEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty ad-unit id disables that ad type for this build.
        monetizeBannerEnabled = !getString(R.string.admob_banner).isEmpty();
        monetizeBtnEnabled = !getString(R.string.admob_interstitial).isEmpty();
        adView = findViewById(R.id.adView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // KEY_ADS defaults to false, so no ads show until count has set it; a change made by count
        // takes effect at the next onStart.
        ads(prefs.getBoolean(FlashPreference.KEY_ADS,false));
    }

    @Override
    protected void count() {
        super.count();
        if (monetizeBannerEnabled) {
            // Fires when the count is 2 more than a multiple of SHOW_INFO_AND_RATING_FREQUENCY;
            // this code only ever sets the preference to true and never clears it.
            if (count % SHOW_INFO_AND_RATING_FREQUENCY == 2) {
                prefsEditor.putBoolean(FlashPreference.KEY_ADS, true);
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void monetizeBtnClick() {
        super.monetizeBtnClick();
        // A click before the interstitial has loaded does only the base behavior.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) mInterstitialAd.show();
    }

    private void ads(boolean show) {
        // When enabled, the button's visibility is left unchanged until onAdLoaded shows it;
        // otherwise the button is hidden.
        if (monetizeBtnEnabled && show) initBtnAd();
        else monetizeBtn.setVisibility(View.GONE);
        if (monetizeBannerEnabled && show) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            System.err.println("m3x ad hide");
            adView.setVisibility(View.GONE);
        }
    }

    private void initBtnAd() {
        System.err.println("m3x initBtnAd");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
        mInterstitialAd.setAdListener(new InterstitialAdListener());
        loadInterstitialAd();
    }

    private void loadInterstitialAd(){
        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequestInterstitial);
    }

    public class InterstitialAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            monetizeBtn.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdClosed() {
            showInfo(getString(R.string.thanks), getString(R.string.admob_thanks), 3000, false);
            // An interstitial is shown once per load, so a new one is requested for the next
            // click.
            FlashActivityAds.this.loadInterstitialAd();
        }
    }
}
