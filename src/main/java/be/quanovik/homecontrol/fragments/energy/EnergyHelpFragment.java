/*
 * Shows the energy help as a frameless dialog whose content is an EnergyHelpView built in code,
 * and closes it when that view's cancel button is tapped.
 */
package be.quanovik.homecontrol.fragments.energy;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.energy.EnergyHelpView;

public class EnergyHelpFragment extends DialogFragment {

    public EnergyHelpFragment() {

        // The style is set in the constructor so it is in place before the dialog is created;
        // STYLE_NO_FRAME removes the standard dialog frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Niko_Dialog_Energy_Help);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        EnergyHelpView layout = new EnergyHelpView(getActivity());

        layout.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return layout;
    }

}
