// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a banner that serves no
// ad and shows as a plain grey placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Does nothing in this stub, whereas the SDK's AdView fetches a banner and reports to its
     * listener.
     */
    public void loadAd(AdRequest request) {
    }
}
