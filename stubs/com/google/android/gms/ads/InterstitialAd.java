// Stand-in for the ad SDK's InterstitialAd: no ad service is rebuilt here and nothing goes to the
// network. loadAd makes one ad ready at once; show() "shows" it by logging, and uses it up.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private String adUnitId;
    private AdListener adListener;
    private boolean ready;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        ready = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void show() {
        if (ready) {
            ready = false;
            Log.i(TAG, "interstitial shown: " + adUnitId);
        } else {
            Log.i(TAG, "no interstitial ready");
        }
    }
}
