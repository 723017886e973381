package com.fennero.voicechanger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elsavik.promo.CrossAppDialog;
import com.elsavik.promo.InterstitialManager;
import com.gallanex.fragment.HomeFragment;
import com.gallanex.util.ActivityTracker;
import com.gallanex.util.AudioLibrary;
import com.gallanex.util.AudioRepository;

import sgr.sghysdv.msdgr.R;

/**
 * The app's start: loads the saved and the device's audio, the interstitial, and shows the home
 * screen in main_container, where the other screens are stacked.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AudioRepository.load(this);
        AudioLibrary.load();
        ActivityTracker.interstitial = InterstitialManager.create(this).setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        ActivityTracker.interstitial.load();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, HomeFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interstitial holds this activity, so a finished activity doesn't stay reachable.
        ActivityTracker.interstitial = null;
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        // On the home screen Back asks through the cross-app dialog; its yes closes the app.
        CrossAppDialog dialog = new CrossAppDialog().setListener(new CrossAppDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "exit");
    }
}
