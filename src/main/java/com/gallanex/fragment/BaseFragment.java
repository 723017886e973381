/*
 * Base for the app's fragments: once the view exists, onViewCreated calls the subclass's init, so
 * subclasses wire their views there using the findViewById shortcut. addMainFragment and
 * getMainFragment work on the host activity's main_container, stacking screens and reading the top
 * one.
 */
package com.gallanex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sgr.sghysdv.msdgr.R;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public BaseFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so that getView() in init already returns this view.
        init();
    }

    public abstract void init();

    protected View findViewById(int id) {
        // getView() is null outside the span from onCreateView to onDestroyView.
        return getView().findViewById(id);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Adds rather than replaces and records a back-stack entry named after the class, so Back
     * removes the new screen again.
     */
    public void addMainFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.main_container, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    public Fragment getMainFragment() {
        // Null when detached or when main_container holds nothing.
        if (getActivity() != null)
            return getActivity().getSupportFragmentManager().findFragmentById(R.id.main_container);
        return null;
    }
}
