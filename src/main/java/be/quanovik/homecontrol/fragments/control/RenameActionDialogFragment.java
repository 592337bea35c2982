/*
 * Shows a dialog with a text field prefilled with the name of the item passed under EXTRA_ACTION,
 * and on OK stores the lowercased text as its new name. The provider written to depends on the
 * item's type, and the dialog then dismisses itself.
 */
package be.quanovik.homecontrol.fragments.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsContentProvider;
import be.quanovik.homecontrol.contentproviders.ThermoStatsHVACContentProvider;
import be.quanovik.homecontrol.models.AbstractActionItem;
import be.quanovik.homecontrol.models.Thermostat;

public class RenameActionDialogFragment extends DialogFragment {
    public static final String EXTRA_ACTION = "action";
    
    protected EditText editTextName;
    protected AbstractActionItem action;
    protected Thermostat thermostat;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must hold a parcelable under EXTRA_ACTION, since its name is read
        // immediately to prefill the field.
        action = getArguments().getParcelable(EXTRA_ACTION);
        editTextName = new EditText(getActivity());
        editTextName.setText(action.getName());
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.actionview_menu_rename).setView(editTextName)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> doSave(action))
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    protected void doSave(AbstractActionItem action) {
		String name = editTextName.getText().toString().toLowerCase();
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		String[] vars = new String[]{this.action.getUniqueId()};
		// Thermostats and HVAC thermostats have their own providers; every other type except
		// UNKNOWN goes to the actions provider. UNKNOWN writes nothing, but the dialog still
		// closes.
		if (action.getType() == AbstractActionItem.Type.THERMOSTAT) {
			getActivity().getContentResolver().update(ThermoStatsContentProvider.CONTENT_URI, cv, "unique_id = ?", vars);
		} else if (action.getType() == AbstractActionItem.Type.THERMOSTATHVAC) {
			getActivity().getContentResolver().update(ThermoStatsHVACContentProvider.CONTENT_URI, cv, "unique_id = ?", vars);
		} else if (action.getType() != AbstractActionItem.Type.UNKNOWN) {
			getActivity().getContentResolver().update(ActionsContentProvider.CONTENT_URI, cv, "unique_id = ?", vars);
		}
		
		// dismissAllowingStateLoss lets the dialog close even after the host's state has been
		// saved.
		dismissAllowingStateLoss();
	}
}
