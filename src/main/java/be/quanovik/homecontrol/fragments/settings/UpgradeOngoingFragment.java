/*
 * The page hides the navigation menu while it is resumed and shows it again on pause or on a
 * failure status. Every status or progress callback, and every resume, refreshes the step text,
 * bar and percentage from the UpgradeProgressStatusManager singleton rather than from the callback
 * arguments. Download failures lead to the download-failed dialog, other image failures to the
 * general error dialog, and a connected USB storage to its own dialog.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.api.UpgradeProgressStatusManager;
import be.quanovik.homecontrol.utils.Log;

/**
 * Progress of an upgrade that runs: the current step and a bar over the four steps (server check,
 * download, copy, verification), as UpgradeProgressStatusManager keeps them. The navigation menu
 * is hidden while the upgrade runs; a failure shows its dialog, which leads back.
 */
public class UpgradeOngoingFragment extends UpgradeBaseFragment {

    private static final String TAG = "UpgradeOngoingFragment";

    protected TextView mTxtStep;
    protected ProgressBar mProgressBar;
    protected TextView mTxtPercentage;

    public UpgradeOngoingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_upgrade_ongoing, container, false);

        mTxtStep = (TextView) view.findViewById(R.id.upgrade_ongoing_step);
        mProgressBar = (ProgressBar) view.findViewById(R.id.upgrade_ongoing_progressbar);
        // The bar uses the manager's maximum, so the values from getCurrentProgress fit its scale
        // without any conversion.
        mProgressBar.setMax(UpgradeProgressStatusManager.PROGRESSBAR_MAX);
        mTxtPercentage = (TextView) view.findViewById(R.id.upgrade_ongoing_percentage);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(R.string.upgrade_ongoing_title);
        // Paired with showNavigationMenu in onPause, so leaving the page never leaves the menu
        // hidden.
        hideNavigationMenu();
        updateProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        showNavigationMenu();
    }

    @Override
    public void onUpgradeStatusChanged(UpgradeStatus status) {
        Log.d(TAG, "onUpgradeStatusChanged: " + status);
        // Download failures and verification or apply failures lead to different dialogs; both
        // give back the navigation menu first, because the upgrade has stopped.
        switch (status) {
            case IMAGE_DOWNLOADED_ERROR:
            case IMAGE_DOWNLOAD_FAILED:
            case IMAGE_DOWNLOAD_ERROR_NOT_ENOUGH_SPACE:
            case IMAGE_DOWNLOAD_FAILED_SERVER_CERTIFICATE_ISSUE:
                showNavigationMenu();
                showDownloadFailedDialog(status);
                break;
            case IMAGE_SIGNATURE_DOWNLOAD_FAILED:
            case IMAGE_SIGNATURE_CHECK_FAILED:
            case IMAGE_COPY_ERROR:
            case IMAGE_VERIFICATION_ERROR:
            case IMAGE_APPLYING_ERROR:
                showNavigationMenu();
                showGeneralErrorDialog(status);
                break;
            case USB_STORAGE_CONNECTED:
                // the image is applied once the user has removed the USB storage
                showUSBConnectedDialog(status);
                break;
            default:
                break;
        }
        // Runs for every status, including the ones the switch ignores, so the step text always
        // matches the latest status.
        updateProgress();
    }

    @Override
    public void onUpgradeStatusProgressChanged(UpgradeStatus status, int percentage) {
        // Reads the progress back from the manager, so this matches what a resume would show.
        updateProgress();
    }

    /**
     * Shows the step and progress that the controller has stored for the current status.
     */
    protected void updateProgress() {
        // Callbacks can arrive before onCreateView or after detach; then there are no views or no
        // activity, so nothing is updated.
        if (getActivity() == null || mProgressBar == null) {
            return;
        }
        UpgradeProgressStatusManager manager = UpgradeProgressStatusManager.getInstance(getActivity());
        mTxtStep.setText(manager.getCurrentApiStatus().stringKeyID);
        mProgressBar.setProgress(manager.getCurrentProgress());
        // The percentage is shown as a whole number followed by a sign, for example 42 becomes
        // "42%".
        mTxtPercentage.setText(manager.getCurrentProgressInPercentage() + "%");
    }
}
