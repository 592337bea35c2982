/*
 * Shows the terms and conditions page as a static layout with its title.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.fragments.NavigationFragment;

/**
 * Shows the terms and conditions that were accepted on the first start (AcceptTacActivity).
 */
public class TacFragment extends NavigationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_tac, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on resume rather than on creation, so the title comes back when the user returns to
        // this page from another one.
        setActionBarTitle(R.string.accepttac_title);
    }
}
