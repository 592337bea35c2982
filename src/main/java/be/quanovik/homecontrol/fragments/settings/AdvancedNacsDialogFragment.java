/*
 * Presents the advanced NACS audio settings as a dialog. The view is built by a shared
 * AdvancedNacsSettings instance, and this fragment passes itself as the dialog so the close button
 * is shown and dismisses it.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AdvancedNacsDialogFragment extends DialogFragment {

    private AdvancedNacsSettings mSettings;

    public AdvancedNacsDialogFragment() {
        // Each fragment instance gets its own settings helper, which keeps the bound views and the
        // preferences handle.
        mSettings = new AdvancedNacsSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return mSettings.onCreateView(inflater, container, savedInstanceState, this);
    }
}
