/*
 * Stand-in for Google's mobile ads listener, which is not served here. The members are named as the
 * app calls them: a() the ad loaded, b() the ad closed, onAdFailedToLoad(int) no ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
