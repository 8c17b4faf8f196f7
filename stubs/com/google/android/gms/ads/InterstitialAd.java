// Stand-in for the Google Mobile Ads SDK, which is not served: only the members this app calls.
// There is no ad network, so a request never fills and isLoaded() stays false.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad, shown by {@link #show()} once it has loaded. */
public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        // Fixed false; the SDK gives true once an ad loads.
        return false;
    }

    public void show() {
    }
}
