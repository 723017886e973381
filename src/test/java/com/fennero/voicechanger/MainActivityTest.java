package com.fennero.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        System.out.println("Home screen: title \"" + title + "\", " + tabs.getTabCount() + " tabs, tab "
                + tabs.getSelectedTabPosition() + " selected, drawer " + (drawerOpen ? "open" : "closed"));
        assertEquals("Voice changer", title);
        assertEquals(3, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertFalse(drawerOpen);
    }
}
