/*
 * Supplies the home pager's three pages by position: 0 the saved audio, 1 the recorder, and any
 * other position the open-audio list.
 */
package com.gallanex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.gallanex.fragment.OpenStudioFragment;
import com.gallanex.fragment.RecordFragment;
import com.gallanex.fragment.SaveAudioFragment;

import sgr.sghysdv.msdgr.R;

/**
 * The home screen's three pages: saved audio, the recorder (voice changer) and open audio.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Tab icons indexed by page position, so both arrays keep the same order and length as
     * getCount.
     */
    public static int[] selectedIcons = {R.drawable.ic_tab_save_selected, R.drawable.ic_tab_record_selected, R.drawable.ic_tab_open_selected};
    public static int[] normalIcons = {R.drawable.ic_tab_save, R.drawable.ic_tab_record, R.drawable.ic_tab_open};

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return SaveAudioFragment.newInstance();
            case 1:
                return RecordFragment.newInstance();
            default:
                // Every position past 1 lands here; with getCount at 3 only position 2 does.
                return OpenStudioFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
