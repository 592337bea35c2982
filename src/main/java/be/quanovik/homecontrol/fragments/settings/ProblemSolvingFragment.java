/*
 * A settings page from which the user starts a manual upgrade check, then is led through dialogs
 * driven by upgrade status events. A press sets UpgradeController to foreground, broadcasts
 * CHECK_UPGRADE_BUTTON_PRESSED and shows progress. With internet it goes on to the USB check,
 * which starts the upgrade only once no USB mass storage is found; without internet it shows the
 * no-internet dialog. onUpgradeStatusChanged maps each status to a dialog and, after the
 * do-not-power-off warning is accepted, opens UpgradeOngoingFragment. onPause records the
 * controller state, onResume puts it back to foreground if it was foreground at that pause, and
 * onDestroy sets it to background.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.upgrade.UpgradeController;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;
import be.quanovik.homecontrol.upgrade.usb.UsbDeviceManager;
import be.quanovik.homecontrol.utils.Log;

public class ProblemSolvingFragment extends UpgradeBaseFragment
{
    /**
     * Log tag for this class's lifecycle messages.
     */
    private static final String TAG = "ProblemSolvingFragment";

    /**
     * A LinearLayout used as the manual-check button.
     */
    protected LinearLayout btnManualCheck;
    /**
     * Controller state taken in onPause; null until the first pause.
     */
    protected UpgradeController.UPGRADE_STATE mPrevUpgradeStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_problem_solving, container, false);

        btnManualCheck = (LinearLayout) view.findViewById(R.id.btn_problem_solving_manual_upgrade);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is attached here, after onCreateView has set btnManualCheck.
        btnManualCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeButtonPress();
            }
        });

    }

    /**
     * While USB mass storage is connected, a dialog is shown with a Runnable that reruns this same
     * check on the UI thread when it is invoked. The upgrade starts only from a call that finds no
     * storage connected: if the user unplugs the stick before the Runnable fires, the rerun takes
     * the else branch and starts it.
     */
    protected void checkUsbIsConnectedFirstTime() {
        if (UsbDeviceManager.getInstance(getActivity()).isUsbMassStorageConnected()) {
            showUSBConnectedDialog(UpgradeStatus.USB_STORAGE_CONNECTED, new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkUsbIsConnectedFirstTime();
                        }
                    });
                }
            });
        } else {
            UpgradeController.getInstance(getActivity()).startUpgrade();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        setActionBarTitle(R.string.settings_problem_solving_title);

        // Only a FOREGROUND state recorded at the last pause is restored; the first resume, with
        // no pause yet, changes nothing.
        if (mPrevUpgradeStatus != null
                && mPrevUpgradeStatus == UpgradeController.UPGRADE_STATE.FOREGROUND) {
            UpgradeController.getInstance(getActivity()).setStatusToForeground();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        // The state is read after super.onPause, so the next onResume can compare against it.
        mPrevUpgradeStatus = UpgradeController.getInstance(getActivity()).getUpgradeState();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // The controller is set to background before super.onDestroy, whatever state it was in.
        UpgradeController.getInstance(getActivity()).setStatusToBackground();
        super.onDestroy();
    }



    @Override
    public void onUpgradeStatusChanged(UpgradeStatus status) {
        switch (status) {
            case METADATA_VERIFIED:
                // mUpgradeProgressWasCancelled comes from the base class; after a cancel, verified
                // metadata only closes the open dialog instead of offering the upgrade.
                if(!mUpgradeProgressWasCancelled) {
                    showUpgradeAvailableDialog(status);
                } else {
                    dismissAlertDialog();
                }
                break;
            case METADATA_VERIFICATION_ERROR:
                showInstallerActionNeededDialog(status);
                break;
            case METADATA_DECRYPTION_FAILED:
            // These metadata failures, and the no-update result at the end, all lead to the same
            // no-upgrade dialog.
            case METADATA_NO_CERTIFICATE:
            case METADATA_PARSING_FAILED:
            case METADATA_INVALID_CHECKSUM:
            case METADATA_LIST_NO_LATEST_DIR:
            case METADATA_LIST_NULL:
            case METADATA_LIST_PARSING_FAILED:
            case METADATA_LIST_VERSIONS_EMPTY:
            case METADATA_LIST_INVALID_CHECKSUM:
            case METADATA_DOWNLOAD_FAILED:
            case METADATA_VERIFIED_NO_UPDATE_AVAILABLE:
                showNoUpgradeAvailableDialog(status);
                break;
            // Each image download, copy, apply or signature failure shows the download-failed
            // dialog.
            case IMAGE_DOWNLOADED_ERROR:
            case IMAGE_COPY_ERROR:
            case IMAGE_APPLYING_ERROR:
            case IMAGE_VERIFICATION_ERROR:
            case IMAGE_DOWNLOAD_FAILED:
            case IMAGE_DOWNLOAD_ERROR_NOT_ENOUGH_SPACE:
            case IMAGE_DOWNLOAD_FAILED_SERVER_CERTIFICATE_ISSUE:
            case IMAGE_SIGNATURE_DOWNLOAD_FAILED:
            case IMAGE_SIGNATURE_CHECK_FAILED:
                showDownloadFailedDialog(status);
                break;
            case USB_STORAGE_CONNECTED:
                showUSBConnectedDialog(status);
                break;
            // Network-level metadata failures are reported to the user as no internet connection.
            case METADATA_DOWNLOAD_FAILED_UNKNOWN_HOST:
            case METADATA_DOWNLOAD_FAILED_SOCKET_TIMEOUT:
            case METADATA_DOWNLOAD_FAILED_SOCKET_EXCEPTION:
            case GENERAL_NO_INTERNET:
                showNoInternetDialog(status);
                break;
            case UPGRADE_AVAILABLE_PRESSED_BY_USER:
                showDisclaimerDialog(status);
                break;
            case UPGRADE_DISCLAIMER_ACCEPTED:
                showDoNotPowerOffDialog(status);
                break;
            case UPGRADE_DO_NOT_POWEROFF_WARNING_ACCEPTED:
                // This is the last step of the dialog sequence; statuses without a case get no
                // reaction here.
                PageChange pageChange = new PageChange(UpgradeOngoingFragment.class);
                getNavigationActivity().openPage(pageChange);
                break;
        }
    }

    /**
     * Progress updates are not shown on this page.
     */
    @Override
    public void onUpgradeStatusProgressChanged(UpgradeStatus status, int progress) {
    }

    public void showNoInternetDialog(UpgradeStatus status) {
        // No dialog is built while the fragment is not visible.
        if (!isFragmentVisible()) {
            return;
        }

        // Any current dialog is closed first, so mAlertDialog holds only one dialog at a time.
        dismissAlertDialog();

        //build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);

        // Back to settings pops this page off the back stack and closes the dialog.
        builder.setNegativeButton(R.string.upgrade_error_btn_back_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getNavigationActivity().getSupportFragmentManager().popBackStack();
                mAlertDialog.dismiss();
            }
        });
        // Retry closes the dialog and runs upgradeButtonPress again, which checks internet once
        // more.
        builder.setNeutralButton(R.string.upgrade_error_btn_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
                upgradeButtonPress();
            }
        });
        builder.setPositiveButton(R.string.upgrade_available_btn_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
            }
        });

        builder.setTitle(R.string.upgrade_no_internet_connection_dialog_title);
        // Not cancelable, so the user has to leave through one of the buttons.
        builder.setCancelable(false);

        mAlertDialog = builder.create();
        mAlertDialog.show();

        // AlertDialog creates its buttons during show(), so the positive button can be fetched and
        // disabled only after that call.
        Button positiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setEnabled(false);
        }
    }

    protected void upgradeButtonPress() {
        UpgradeController.getInstance(getActivity()).setStatusToForeground();
        // The press is broadcast before the internet check, so listeners see it even when no check
        // follows.
        UpgradeStateBroadcaster.getInstance(getActivity()).broadcastStatus(UpgradeStatus.CHECK_UPGRADE_BUTTON_PRESSED);
        showCheckingUpgradeProgress(UpgradeStatus.CHECK_UPGRADE_BUTTON_PRESSED);

        // Internet comes first: without it, no USB check and no upgrade start.
        if (hasInternet()) {
            checkUsbIsConnectedFirstTime();
        } else {
            showNoInternetDialog(UpgradeStatus.GENERAL_NO_INTERNET);
        }
    }

}
