/*
 * Launches the main activity under Robolectric and checks what a user meets first: the home screen
 * with its tabs and drawer, the exit dialog that a back press opens, and the INTERSTITIAL log
 * written during setup. Each test builds its own activity with setup(), which runs it through
 * create, start and resume. Tests share nothing except what the app keeps in static fields.
 */
package com.fennero.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elsavik.promo.CrossAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sgr.sghysdv.msdgr.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The README's start: launches the app and prints what its home screen shows. */
    @Test
    public void startShowsHomeWithVoiceChangerTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        String title = ((TextView) activity.findViewById(R.id.tvTitleHome)).getText().toString();
        boolean drawerOpen = ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
        // Prints the observed state before the asserts, so a failing run still shows what the
        // screen held.
        System.out.println("Home screen: title \"" + title + "\", " + tabs.getTabCount() + " tabs, tab "
                + tabs.getSelectedTabPosition() + " selected, drawer " + (drawerOpen ? "open" : "closed"));
        assertEquals("Voice changer", title);
        assertEquals(3, tabs.getTabCount());
        // Position 1 is the middle of the three tabs, and its icon is checked below to be the
        // selected variant.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertFalse(drawerOpen);
        assertEquals(R.drawable.ic_tab_record_selected, shadowOf(tabs.getTabAt(1).getIcon()).getCreatedFromResId());

        // Selecting tab 0 must retitle the screen and swap the icons: tab 0 gets its selected
        // drawable and tab 1 falls back to its plain one.
        tabs.getTabAt(0).select();
        assertEquals("Save audio", ((TextView) activity.findViewById(R.id.tvTitleHome)).getText().toString());
        assertEquals(R.drawable.ic_tab_save_selected, shadowOf(tabs.getTabAt(0).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_tab_record, shadowOf(tabs.getTabAt(1).getIcon()).getCreatedFromResId());
    }

    @Test
    public void backAtHomeAsksThroughTheCrossAppDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        // The dialog is added through the fragment manager, so it appears only after the main
        // looper runs; idleUntil drains the looper until the "exit" tag is found.
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("exit") != null);
        CrossAppDialog dialog = (CrossAppDialog) activity.getSupportFragmentManager().findFragmentByTag("exit");
        assertFalse(dialog.isCancelable());
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.text_msg).getVisibility());
        GridView grid = (GridView) dialog.getView().findViewById(R.id.grid_view);
        // The grid's entries arrive after the dialog shows, so the test waits until the adapter
        // reports at least one.
        TestApp.idleUntil(() -> grid.getAdapter().getCount() > 0);
        String titles = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each entry's view is built straight from the adapter and its name is joined with
            // ";", so the order of the entries is part of the check.
            titles += ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.name)).getText() + ";";
        }
        assertEquals("Music Player;Photo Editor;Sound Recorder;", titles);
        // Clicking entry 0 must start an activity whose data is a store details link.
        grid.performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.gallanex.musicplayer", shadowOf(activity).getNextStartedActivity().getDataString());

        // "No" must leave the activity running; only "Yes" finishes it.
        dialog.getView().findViewById(R.id.btn_no).performClick();
        assertFalse(activity.isFinishing());
        dialog.getView().findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialIsLoadedAndAskedToShow() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Only the first log entry under the INTERSTITIAL tag is checked: after setup it must say
        // that show() was called before loading was done.
        assertEquals("NOT Done loading but show() called", ShadowLog.getLogsForTag("INTERSTITIAL").get(0).msg);
    }
}
