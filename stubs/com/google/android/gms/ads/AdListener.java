// Stand-in for the ad SDK's AdListener: no ad service is rebuilt here. Only the members that
// LiveWallpaperSettings calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
