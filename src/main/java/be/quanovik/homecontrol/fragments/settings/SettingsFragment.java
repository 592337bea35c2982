/*
 * Builds the settings menu and routes taps either to settings pages or to an application reset.
 * onCreate fills the adapter with items whose ids match the branches of onItemClick. Some of these
 * items are shown only for a local connection, or only for touch or non-touch builds. A
 * "loadFragmentID" argument makes onResume open that page once, through the same onItemClick path.
 * A reset goes through a confirm dialog, resetApplication and ResetApplicationTask, whose callback
 * closes the progress dialog, resets the network manager and restarts HomeActivity.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.quanovik.homecontrol.BuildConfig;
import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.adapters.SettingsAdapter;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoFragment;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.tasks.ResetApplicationTask;
import be.quanovik.homecontrol.utils.Logger;

import mobi.zennotix.utils.DialogUtils;
import mobi.zennotix.utils.interfaces.OnConfirmDialogDismissedListener;

/**
 * Fragment listing the application settings.
 */
public class SettingsFragment extends NavigationFragment implements
        AdapterView.OnItemClickListener,
        ResetApplicationTask.OnResetApplicationListener {
    /**
     * Class Attribute(s)
     */
    private static final String TAG = "SettingsFragment";

    /**
     * Object Attribute(s)
     */
    protected ListView listViewSettings;
    protected ProgressDialog progressDialog;
    protected SettingsAdapter settingsAdapter;

    // Fragment to load
    private int loadFragmentID;

    /**
     * Override(s)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsAdapter = new SettingsAdapter(getActivity());
        if(getArguments() != null) {
            // If no argument supplies the key, the field stays 0.
            loadFragmentID = getArguments().getInt("loadFragmentID");
        }
        // Item ids added here are 1, 2, 7, 9, 8 and 10, in display order. Ids 3, 4 and 5 have
        // branches in onItemClick but no item, so here they are reached through
        // loadFragmentWithID.
        settingsAdapter.add(new SettingsAdapter.SettingsItem(R.drawable.config_alarm_icon_yellow, R.string.notifications, 1));

        // Access control is listed only when the network manager reports a local connection at
        // creation time.
        if (NikoNetworkManager.getConnectionType().equals(NikoNetworkManager.CONNECTION_TYPE.LOCAL)) {
            settingsAdapter.add(new SettingsAdapter.SettingsItem(R.drawable.ico_accesscontrol, R.string.nacs_btn_settings, 2));
        }

        // Problem solving is added on touch builds, and the connection page on the other builds.
        if(BuildConfig.IS_TOUCH) {
            settingsAdapter.add(new SettingsAdapter.SettingsItem(R.drawable.config_upgrade_icon, R.string.settings_problem_solving, 7));
        }
        settingsAdapter.add(new SettingsAdapter.SettingsItem(R.drawable.config_info_icon, R.string.settings_support_title, 9));
        settingsAdapter.add(new SettingsAdapter.SettingsItem(R.drawable.config_reset_icon, R.string.reset, 8));
        if(!BuildConfig.IS_TOUCH) {
            settingsAdapter.add(new SettingsAdapter.SettingsItem(R.drawable.ico_link, R.string.settings_connection, 10));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        listViewSettings = (ListView) view.findViewById(R.id.listView_settings);
        listViewSettings.setAdapter(settingsAdapter);
        listViewSettings.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismiss the progress dialog once this fragment is destroyed
        DialogUtils.close(progressDialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle(R.string.configuration);

        // Opens the requested page once, then sets the field to -1 so later resumes stay on this
        // list. With the default 0 the call matches no branch and does nothing.
        if(loadFragmentID != -1) {
            loadFragmentWithID(loadFragmentID);
            loadFragmentID = -1;
        }
    }

    public void loadFragmentWithID(int fragmentID) {
        // Passes the id as both position and id, with the list view as source, so the identity
        // check in onItemClick accepts it; only the id decides the page.
        onItemClick(listViewSettings, null, fragmentID, fragmentID);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks from any other adapter view are ignored.
        if (adapterView == listViewSettings) {
            if (id == 1) {
                startPage(new PageChange(NotificationsFragment.class));
            } else if (id == 2) {
                startPage(new PageChange(NacsFragment.class));
            } else if (id == 3) {
                startPage(new PageChange(Info2Fragment.class));
            } else if (id == 4) {
                startPage(new PageChange(ContactFragment.class));
            } else if (id == 5) {
                startPage(new PageChange(TacFragment.class));
            } else if (id == 7) {
                startPage(new PageChange(ProblemSolvingFragment.class));
            } else if (id == 8) {
                // Application reset
                DialogUtils.showConfirmDialog(getActivity(), R.string.confirm_reset, R.string.reset_confirmation_sentence, 0, R.string.yes, R.string.cancel, new OnConfirmDialogDismissedListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        super.onConfirm(dialog);
                        // The reset starts only from the confirm button of this dialog.
                        resetApplication();
                    }
                });
            } else if (id == 9) {
                startPage(new PageChange(SupportFragment.class));
            } else if (id == 10) {
                PageChange pageChange = new PageChange(ConnectionInfoFragment.class);
                pageChange.putExtra("StyleableNavigationFragment.TYPE", 1);
                startPage(pageChange);
            }

        }
    }

    protected void resetApplication() {
        Logger.log(TAG, "resetApplication()");

        // The progress dialog is indeterminate and cannot be cancelled, so the user waits for the
        // task. It is kept in a field so that onResetApplicationFinished and onDestroyView can
        // close it.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.system), getString(R.string.reset_in_progress_please_wait), true, false);
        // This fragment receives the result through onResetApplicationFinished.
        new ResetApplicationTask(getActivity(), this, true, true).execute();
    }

    @Override
    public void onResetApplicationFinished(boolean success) {
        // Dismiss the progress dialog
        DialogUtils.close(progressDialog);

        // Start the HomeActivity
        Activity activity = getActivity();
        // The network manager is reset even when the fragment is no longer attached; only the
        // activity restart depends on getActivity().
        NikoNetworkManager.getInstance().reset();
        if(activity != null) {
            activity.finish();
            Intent homeActivity = new Intent(activity, HomeActivity.class);
            // CLEAR_TOP removes activities above an existing HomeActivity in the task, and the
            // current activity is finished before the start, so the app comes back at the home
            // screen.
            homeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(homeActivity);
        }
    }
}
