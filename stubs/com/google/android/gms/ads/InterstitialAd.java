// Stand-in for the Google Mobile Ads SDK, which no registry here serves: loading reports loaded at
// once, and showing reports opened, then closed, so that the app's own ad flow runs.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        // Reports loaded at once, unlike the SDK, which loads asynchronously and can call
        // onAdFailedToLoad.
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}
