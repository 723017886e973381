/*
 * Stand-in for Google's interstitial ad, which is not served here. The members are named as the app
 * calls them: d() whether an ad is loaded, g() show it. No ad is ever served: every load ends in
 * onAdFailedToLoad, on the main thread, so d() stays false and g() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.failLater(adListener);
    }

    public boolean d() {
        return false;
    }

    public void g() {
    }
}
