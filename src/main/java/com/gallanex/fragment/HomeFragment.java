/*
 * Main screen: a three-page ViewPager whose tab icons and title follow the selected page, a side
 * drawer of app links, three slots for promoted apps and a banner ad. BaseFragment.onViewCreated
 * calls init, which builds all of this and finally selects the middle tab. On each resume, when
 * online and no promoted apps are held yet, an AppListTask fetches the list in the background,
 * then on the main thread sorts it by priority and fills the three slots. Switching to the middle
 * tab stops audio playing in the other two pages.
 */
package com.gallanex.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gallanex.adapter.MainPagerAdapter;
import com.gallanex.customview.ToastHelper;
import com.gallanex.model.AppPromo;
import com.gallanex.util.ActivityTracker;
import com.gallanex.util.AppPaths;
import com.gallanex.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

import sgr.sghysdv.msdgr.R;

public class HomeFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {

    private DrawerLayout drawerLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private TextView titleView;
    /**
     * Empty until an AppListTask posts its result; the three slots and their clicks read its first
     * three entries.
     */
    private ArrayList<AppPromo> promoApps;
    private AppCompatImageView appIcon1;
    private AppCompatImageView appIcon2;
    private AppCompatImageView appIcon3;
    private TextView appName1;
    private TextView appName2;
    private TextView appName3;

    public HomeFragment() {

    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void init() {
        titleView = (TextView) findViewById(R.id.tvTitleHome);
        tabLayout = (TabLayout) getView().findViewById(R.id.tab_layout);
        viewPager = (ViewPager) getView().findViewById(R.id.view_pager);
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Creates one tab per adapter page; the loop below then styles the first three.
        tabLayout.setupWithViewPager(viewPager);
        // Added before the select call below, so that call reaches onTabChanged.
        tabLayout.addOnTabSelectedListener(this);

        // Page 0 starts with its selected icon, matching the tab that setup leaves selected.
        for (int tabPos = 0; tabPos < 3; tabPos++) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabPos);
            if (tab != null) {
                tab.setCustomView(R.layout.item_tab);
            }
            if (tabPos == 0)
                tab.setIcon(MainPagerAdapter.selectedIcons[tabPos]);
            else {
                tab.setIcon(MainPagerAdapter.normalIcons[tabPos]);
            }
        }
        drawerLayout = (DrawerLayout) getView().findViewById(R.id.drawer_layout);
        findViewById(R.id.ivStar).setOnClickListener(this);
        findViewById(R.id.ivNavi).setOnClickListener(this);
        findViewById(R.id.viewLocationOfRecord).setOnClickListener(this);
        findViewById(R.id.viewTryMoreApp).setOnClickListener(this);
        findViewById(R.id.viewRate).setOnClickListener(this);
        findViewById(R.id.viewFeedback).setOnClickListener(this);
        findViewById(R.id.viewInfo).setOnClickListener(this);

        // Opens on the middle page; since tab 0 is selected at this point, this fires
        // onTabSelected, which swaps the icons and sets the title.
        tabLayout.getTabAt(1).select();

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                ActivityTracker.track(getActivity());
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Starts empty here; onResume, which runs after init, uses this emptiness to decide
        // whether to fetch.
        promoApps = new ArrayList<>();
        initPromoViews();
        initAds(getView());
    }

    private void initPromoViews() {
        findViewById(R.id.viewApp1).setOnClickListener(this);
        findViewById(R.id.viewApp2).setOnClickListener(this);
        findViewById(R.id.viewApp3).setOnClickListener(this);

        appIcon1 = (AppCompatImageView) findViewById(R.id.ivApp1);
        appIcon2 = (AppCompatImageView) findViewById(R.id.ivApp2);
        appIcon3 = (AppCompatImageView) findViewById(R.id.ivApp3);

        appName1 = (TextView) findViewById(R.id.tvApp1);
        appName2 = (TextView) findViewById(R.id.tvApp2);
        appName3 = (TextView) findViewById(R.id.tvApp3);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only when online and nothing is loaded, so returning after a successful load
        // does not refetch, while an empty result is tried again on the next resume.
        if (ActivityTracker.isOnline(getActivity())) {
            if (promoApps.size() == 0) {
                AppListTask appListTask = new AppListTask();
                appListTask.execute();
            }
        }
    }

    private void initAds(View view) {
        final AdView adView = (AdView) view.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Logger.log("ADMOBBBBBBBBBBBBBBBB fail");
                // On failure the banner is removed from the layout rather than left as empty
                // space.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void a() {
                super.a();
                Logger.log("ADMOBBBBBBBBBBBBBBBB load");
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ivNavi:
                // Toggles the drawer on the start edge.
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.openDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.ivStar:
                ActivityTracker.rateApp(getContext(), getContext().getPackageName());
                break;
            case R.id.viewTryMoreApp:
                ActivityTracker.showMoreApps(getContext());
                break;
            case R.id.viewRate:
                ActivityTracker.rateApp(getContext(), getContext().getPackageName());
                break;
            case R.id.viewFeedback:
                ActivityTracker.sendFeedback(getActivity(), getResources().getString(R.string.app_name), getResources().getString(R.string.bsoft_email));
                break;
            case R.id.viewInfo:
                showAboutDialog();
                break;
            case R.id.viewLocationOfRecord:
                // Shows the recordings folder path as a toast.
                ToastHelper.show(getContext(), AppPaths.recordingDir);
                break;
            case R.id.viewApp1:
                // Each slot opens its app only once the list holds that many entries; before
                // loading, taps do nothing.
                if (promoApps.size() > 0) ActivityTracker.openApp(getActivity(), promoApps.get(0).getId());
                break;
            case R.id.viewApp2:
                if (promoApps.size() > 1) ActivityTracker.openApp(getActivity(), promoApps.get(1).getId());
                break;
            case R.id.viewApp3:
                if (promoApps.size() > 2) ActivityTracker.openApp(getActivity(), promoApps.get(2).getId());
                break;
        }
    }

    private void showAboutDialog() {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.version) + ": 1.3.8")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        onTabChanged(tab.getPosition());

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private void onTabChanged(final int position) {

        // Marks only the tab at position with its selected icon and resets the other two, e.g.
        // position 2 gives tabs 0 and 1 their normal icons.
        for (int tabPos = 0; tabPos < 3; tabPos++) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabPos);
            if (tab != null) {
                if (position == tabPos)
                    tab.setIcon(MainPagerAdapter.selectedIcons[tabPos]);
                else
                    tab.setIcon(MainPagerAdapter.normalIcons[tabPos]);
            }
        }
        switch (position) {
            case 0:
                titleView.setText(getString(R.string.save_audio));
                break;
            case 1:
                titleView.setText(getString(R.string.voice_changer));
                // Moving to the middle page stops audio on pages 0 and 2; either page may not
                // exist yet, hence the null and type checks.
                Fragment saveAudioFragment = getFragmentAt(0);
                if (saveAudioFragment != null && saveAudioFragment instanceof SaveAudioFragment) {
                    ((SaveAudioFragment)saveAudioFragment).stopAudio();
                }
                Fragment openStudioFragment = getFragmentAt(2);
                if (openStudioFragment != null && openStudioFragment instanceof OpenStudioFragment) {
                    ((OpenStudioFragment)openStudioFragment).stopPlayback();
                }
                break;
            case 2:
                titleView.setText(getString(R.string.open_audio));
                break;
        }
        ActivityTracker.track(getActivity());
    }

    public Fragment getFragmentAt(int pos) {
        // Looks the page up in the child fragment manager by a tag built from the pager id and
        // position; null when no fragment carries that tag.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pos);
    }
    private void bindAppPromo(AppCompatImageView imageView, TextView textView, int index) {
        // Leaves the slot as it is when fewer than index + 1 apps were loaded, e.g. two apps leave
        // the third slot untouched.
        if(promoApps.size() > index) {
            AppPromo promo = promoApps.get(index);
            // The icon load needs an attached activity; the title is still set without one.
            if (getActivity() != null) {
                Glide.with(getActivity())
                        .load(promo.getIconUrl())
                        .into(imageView);
            }
            textView.setText(promo.getTitle());
        }
    }
    public class AppListTask extends AsyncTask<Void, Void, Void> {
        // Filled off the main thread and handed to promoApps on it, so clicks never read a list
        // that is still being filled.
        private final ArrayList<AppPromo> loadedApps = new ArrayList<>();

        /**
         * Reads AppPaths.APPS_URL one line at a time, each line a JSON object with prio, title, id
         * and icon_url. A line that fails to parse is skipped and reading goes on; a failure to
         * connect or read ends the loop, keeping the apps parsed so far.
         */
        protected Void loadAppList(Void... v) {
            URL url = null;
            URLConnection connection = null;
            InputStreamReader inStream = null;
            BufferedReader bufferedReader = null;
            String appData = null;
            try {
                url = new URL(AppPaths.APPS_URL);
                connection = url.openConnection();
                inStream = new InputStreamReader(connection.getInputStream());
                bufferedReader = new BufferedReader(inStream);

                while ((appData = bufferedReader.readLine()) != null) {
                    try {
                        JSONObject appObj = new JSONObject(appData);
                        AppPromo app = new AppPromo();
                        app.setPriority(appObj.getInt("prio"));
                        app.setTitle(appObj.getString("title"));
                        app.setId(appObj.getString("id"));
                        app.setIconUrl(appObj.getString("icon_url"));
                        loadedApps.add(app);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    // Closing the BufferedReader also closes the InputStreamReader it wraps.
                    if (bufferedReader != null) bufferedReader.close();
                } catch (IOException e) {
                }
            }
            return null;
        }

        protected void showAppList(Void result) {
            super.onPostExecute(result);
            // A task that a second resume started adds nothing once the list is filled.
            if (promoApps.isEmpty()) promoApps.addAll(loadedApps);
            // Sorts by priority, highest first: priorities 5 and 2 give compare -1, so 5 comes
            // before 2; equal priorities keep their order because Collections.sort is stable.
            Collections.sort(promoApps, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareApps((AppPromo)o1, (AppPromo)o2);
                }

                public int compareApps(AppPromo p1, AppPromo p2) {
                    return (p1.getPriority() < p2.getPriority() ? 1 : (p1.getPriority() > p2.getPriority() ? -1 : 0));
                }

            });
            // Fills the three slots from the first three entries of the sorted list.
            bindAppPromo(appIcon1, appName1, 0);
            bindAppPromo(appIcon2, appName2, 1);
            bindAppPromo(appIcon3, appName3, 2);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread, as Android does not allow network reads on the main
            // thread.
            return loadAppList(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread, where promoApps and the views may be touched.
            showAppList(aVoid);
        }
    }
}
