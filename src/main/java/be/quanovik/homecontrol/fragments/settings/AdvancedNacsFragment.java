/*
 * Presents the same advanced NACS audio settings as a navigation page, with the action bar title
 * set on each resume. It passes no dialog to AdvancedNacsSettings, so the close button stays
 * hidden.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.fragments.NavigationFragment;

public class AdvancedNacsFragment extends NavigationFragment {

    private AdvancedNacsSettings mSettings;

    public AdvancedNacsFragment() {
        mSettings = new AdvancedNacsSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null dialog argument makes AdvancedNacsSettings hide its close button.
        return mSettings.onCreateView(inflater, container, savedInstanceState, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(R.string.nacs_btn_settings_advanced);
    }
}
