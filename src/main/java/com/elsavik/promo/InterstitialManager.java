/*
 * Wraps one Mobile Ads interstitial with chained setup: create it, set the ad unit id and flags,
 * call load, then call show later. When enabled is false, load and show return without doing
 * anything. The showPending flag lets a show request wait for the listener's overridden a()
 * callback; that callback and onAdFailedToLoad both clear the flag. The overridden b() callback
 * builds a new request and loads again.
 */
package com.elsavik.promo;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialManager {
    private com.google.android.gms.ads.InterstitialAd interstitial = null;
    /**
     * Checked at the top of load and show; when false, both return without touching the ad.
     */
    private boolean enabled = true;
    /**
     * Read and cleared only inside the listener, so it is served at most once per load.
     */
    private boolean showPending = false;
    private Context context = null;

    public InterstitialManager(Context context) {
        this.context = context;
        this.interstitial = new com.google.android.gms.ads.InterstitialAd(context);
    }

    public static InterstitialManager create(Context context) {
        return new InterstitialManager(context);
    }

    public InterstitialManager setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public InterstitialManager setShowPending(boolean showPending) {
        this.showPending = showPending;
        return this;
    }

    /**
     * The ad unit id must be set before load, because loadAd needs one.
     */
    public InterstitialManager setAdUnitId(String unitId) {
        interstitial.setAdUnitId(unitId);
        return this;
    }

    public void load() {
        if (!enabled) return;

        // Every request built here names a fixed list of devices that receive test ads.
        final AdRequest.Builder builder = new AdRequest.Builder();
        {
            builder.addTestDevice("932BC0F3A6CE1358D9188149103BBE6E");
            builder.addTestDevice("763FDD86ECB4C08618E736044A27EA7B");
            builder.addTestDevice("7FC51DDEC19DAEA781D4E2C53347FC12");
            builder.addTestDevice("DBC4C6A3929266CC110D6AC957B37ED3");
            //Device test ads
            builder.addTestDevice("7F56C24A74D304D798BC4B26CBE48FA6");
            builder.addTestDevice("15708F0D300B92635D05A45249A33E17");
        }
        builder.addTestDevice("E7C3E06787B388290A6C323EF2222F92");

        final AdRequest request = builder.build();
        // A new listener is installed on each load call and replaces the previous one.
        interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void a() {
                super.a();

                // A pending show request is served here once and then cleared.
                if (showPending) {
                    show();
                    showPending = false;
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                // A failed load drops any pending show request, so it is not kept for a later
                // load.
                if (showPending) {
                    showPending = false;
                }
            }

            @Override
            public void b() {
                super.b();

                // Builds a fresh request with its own test device list and loads the next ad right
                // away.
                final AdRequest.Builder builder = new AdRequest.Builder();
                {
                    builder.addTestDevice("932BC0F3A6CE1358D9188149103BBE6E");
                    builder.addTestDevice("763FDD86ECB4C08618E736044A27EA7B");
                    //Device test ads
                    builder.addTestDevice("7F56C24A74D304D798BC4B26CBE48FA6");
                    builder.addTestDevice("761118FD5FED942571390A8CFB409576");
                    builder.addTestDevice("15708F0D300B92635D05A45249A33E17");
                }
                builder.addTestDevice("E7C3E06787B388290A6C323EF2222F92");

                final AdRequest request = builder.build();

                interstitial.loadAd(request);
            }
        });
        interstitial.loadAd(request);
    }

    public void show() {
        if (!enabled) return;

        // g() is called only when d() returns true; otherwise a warning is logged, the call is
        // dropped and showPending is not set.
        if (interstitial.d()) {
            interstitial.g();
        } else {
            Log.w("INTERSTITIAL", "NOT Done loading but show() called");
        }
    }
}
