/*
 * Static helpers the screens call to reach outside the app: a package's store page or launch, a
 * feedback e-mail, the more-apps dialog, a network check, and the interstitial that MainActivity
 * creates. The interstitial is shared static state, null before MainActivity's onCreate and again
 * after its onDestroy.
 */
package com.gallanex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.elsavik.promo.CrossAppDialog;
import com.elsavik.promo.InterstitialManager;

/**
 * The app's links to the outside: the store, e-mail, other apps, and its interstitial ad.
 */
public class ActivityTracker {
    public static final String CUT_AUDIO = "com.gallanex.audiocutter";
    // Created and loaded by MainActivity.
    public static InterstitialManager interstitial;

    public static void track(Activity activity) {
        // Does nothing while no interstitial exists, such as after MainActivity is destroyed.
        if (interstitial != null) {
            interstitial.show();
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, such as in airplane mode, getActiveNetworkInfo returns null and
        // this reports offline.
        return network != null && network.isConnected();
    }

    public static void rateApp(Context context, String packageName) {
        CrossAppDialog.openMarket(context, packageName);
    }

    public static void openApp(Activity activity, String packageName) {
        CrossAppDialog.openMarket(activity, packageName);
    }

    public static void showMoreApps(Context context) {
        // The context must be a FragmentActivity; any other context fails the cast.
        new CrossAppDialog().show(((FragmentActivity) context).getSupportFragmentManager(), "more_apps");
    }

    public static void sendFeedback(Activity activity, String appName, String email) {
        // A SENDTO intent with a mailto URI leaves only e-mail apps to handle it; the subject is
        // the app name.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        activity.startActivity(intent);
    }

    /** Starts the app of that package, or opens its store page when it is not installed. */
    public static void launch(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            CrossAppDialog.openMarket(activity, packageName);
        }
    }
}
