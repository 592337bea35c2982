/*
 * Abstract base fragment that turns upgrade status events into modal AlertDialogs and leaves the
 * page layout and the status-to-dialog mapping to subclasses. It registers itself with the
 * UpgradeController singleton only between onResume and onPause, and records that window in
 * mFragmentVisible. Each show method returns early when the fragment is not visible, dismisses the
 * previous dialog, builds a non-cancelable dialog and stores it in the shared mAlertDialog field,
 * which the button handlers later dismiss. Buttons navigate back through goBack, open settings,
 * start or apply an upgrade through the controller, or report the user's choice through
 * UpgradeStateBroadcaster.
 */
package be.quanovik.homecontrol.fragments.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.NavigationActivity;
import be.quanovik.homecontrol.commandservice.utils.RemoteCommandUtils;
import be.quanovik.homecontrol.fragments.NavigationFragment;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.upgrade.UpgradeController;
import be.quanovik.homecontrol.upgrade.UpgradeStatus;
import be.quanovik.homecontrol.upgrade.UpgradeStatusListener;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;
import be.quanovik.homecontrol.upgrade.ui.ScrollStateScrollView;
import be.quanovik.homecontrol.upgrade.ui.ScrollViewStateListener;
import be.quanovik.homecontrol.upgrade.usb.UsbDeviceManager;
import be.quanovik.homecontrol.utils.Log;

/**
 * Base fragment for the upgrade screens.
 * <p/>
 * This fragment shows all the upgrade statuses with details to the user.
 */
public abstract class UpgradeBaseFragment extends NavigationFragment implements UpgradeStatusListener {

    private static final String TAG = "UpgradeBaseFragment";

    /**
     * The one dialog this fragment currently owns. Each show method overwrites it, and the click
     * handlers dismiss this field rather than the DialogInterface they receive, so a handler acts
     * on whatever dialog is stored here at click time.
     */
    protected AlertDialog mAlertDialog = null;
    /**
     * True only between onResume and onPause, and read through isFragmentVisible() by every show
     * method.
     */
    protected boolean mFragmentVisible = false;
    /**
     * Reset to false each time the checking dialog is shown, and set to true only by that dialog's
     * cancel button, so it reflects the most recent check run.
     */
    protected boolean mUpgradeProgressWasCancelled = false;

    /**
     * Subclasses supply the whole page layout; this base class only contributes dialogs and
     * navigation helpers.
     */
    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onResume() {
        super.onResume();
        mFragmentVisible = true;
        // Registering in onResume means status callbacks, and therefore dialogs, arrive only while
        // the fragment is in the foreground.
        UpgradeController.getInstance(getActivity()).addUpgradeStatusListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before unregistering, so any show method reached during teardown already sees
        // the fragment as hidden.
        mFragmentVisible = false;
        UpgradeController.getInstance(getActivity()).removeUpgradeStatusListener(this);
    }

    /**
     * Show a dialog about the image download failing
     */
    public void showDownloadFailedDialog(UpgradeStatus status) {
        // A status that arrives while the fragment is paused is dropped here; nothing is queued to
        // be shown later.
        if (!isFragmentVisible()) {
            return;
        }
        // Closing the previous dialog first keeps at most one upgrade dialog on screen before
        // mAlertDialog is replaced.
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton(R.string.upgrade_error_btn_back_to_settings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Jumps to the settings page as a top-level page instead of popping the back stack
                // the way goBack does, then closes the dialog.
                openSettingsDirectly();
                mAlertDialog.dismiss();

            }
        });

        // Set custom view layout
        LayoutInflater inflater = LayoutInflater.from(getAbstractActivity());
        // Inflated with a null parent because the dialog becomes the view's parent once
        // builder.setView is called.
        View view = inflater.inflate(R.layout.view_upgrade_download_failed_content, null);
        builder.setView(view);

        builder.setTitle(R.string.upgrade_download_failed_dialog_text);
        // With cancelable false, the back key and touches outside the dialog do nothing, so the
        // only way out is one of the buttons.
        builder.setCancelable(false);

        mAlertDialog = builder.create();
        mAlertDialog.show();

    }

    protected void openSettingsDirectly() {
        // FLAG_IS_TOPLEVEL is passed so the navigation activity treats settings as a top-level
        // page.
        PageChange pageChange = new PageChange(SettingsFragment.class, PageChange.FLAG_IS_TOPLEVEL);
        getNavigationActivity().openPage(pageChange);
    }

    /**
     * Show a dialog that downloading the image must be initiated explicitly
     */
    public void showInstallerActionNeededDialog(UpgradeStatus status) {
        if (!isFragmentVisible()) {
            return;
        }
        // Same visibility guard and dismiss-then-replace sequence as the other show methods.
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton(R.string.upgrade_error_btn_back_to_settings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBack();
                mAlertDialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.upgrade_available_btn_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
                // The dialog is dismissed first, and startUpgrade is then called on the UI thread
                // that delivers the click.
                UpgradeController.getInstance(getActivity()).startUpgrade();
            }
        });


        // Set custom view layout
        LayoutInflater inflater = LayoutInflater.from(getAbstractActivity());
        // Reuses the download-failed content layout; only the title and the buttons differ from
        // showDownloadFailedDialog.
        View view = inflater.inflate(R.layout.view_upgrade_download_failed_content, null);
        builder.setView(view);

        builder.setTitle(R.string.upgrade_download_failed_installer_action_needed_dialog_text);
        builder.setCancelable(false);

        mAlertDialog = builder.create();
        mAlertDialog.show();

        // The positive button is enabled right away.
        final Button okButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton returns the button only after show() has been called, which is why this check
        // comes after show.
        if (okButton != null) {
            okButton.setEnabled(true);
        }
    }

    /**
     * Pops one fragment if the back stack has any entries; otherwise it finishes the activity. For
     * example, a count of 1 pops back to the previous page, while a count of 0 closes the screen.
     * If there is no navigation activity or fragment manager, nothing happens.
     */
    protected void goBack() {
        if (getNavigationActivity() != null) {
            FragmentManager fm = getNavigationActivity().getSupportFragmentManager();
            if (fm != null) {
                Log.d(TAG, "fragmentcount: " + fm.getBackStackEntryCount());
                if (fm.getBackStackEntryCount() > 0) {
                    Log.d(TAG, "popBackStackImmediate()");
                    // The immediate variant pops synchronously, so the fragment is already removed
                    // when the caller dismisses the dialog on the next line.
                    fm.popBackStackImmediate();
                } else {
                    Log.d(TAG, "finish()");
                    getNavigationActivity().finish();
                }
            }
        }
    }


    /**
     * Show the usb connected dialog and, once the user confirms the USB device was removed,
     * run the given process on a new thread
     */
    public void showUSBConnectedDialog(UpgradeStatus status, final Runnable continueProcess) {
        if (!isFragmentVisible()) {
            return;
        }
        dismissAlertDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton(R.string.upgrade_error_btn_back_to_settings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBack();
                mAlertDialog.dismiss();
            }
        });


        builder.setPositiveButton(R.string.upgrade_error_btn_usb_removed, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
                // Each click starts a new named thread that runs continueProcess, so the
                // continuation runs off the UI thread and after the dialog is already gone.
                Thread applyImageThread = new Thread(continueProcess, "USBRemovedContinueThread");
                applyImageThread.start();
            }
        });


        // This overload uses the USB error string as the title and sets no message; the other
        // overload swaps these two.
        builder.setTitle(R.string.upgrade_usb_mounted_error);
        builder.setCancelable(false);

        mAlertDialog = builder.create();
        mAlertDialog.show();

    }

    /**
     * Show the usb device connected dialog
     */
    public void showUSBConnectedDialog(UpgradeStatus status) {
        if (!isFragmentVisible()) {
            return;
        }
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton(R.string.upgrade_error_btn_back_to_settings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBack();
                mAlertDialog.dismiss();

            }
        });


        // The positive button's behaviour depends on the controller's previous status. Only
        // IMAGE_VERIFICATION_FINISHED leads to applying the image; every other previous status
        // just closes the dialog.
        switch (UpgradeController.getInstance(getActivity()).getPrevStatus()) {
            case IMAGE_VERIFICATION_FINISHED:
                builder.setPositiveButton(R.string.upgrade_error_btn_usb_removed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialog.dismiss();
                        UsbDeviceManager usbManager = UsbDeviceManager.getInstance(getActivity());
                        // The USB state is checked again at click time, because the user may press
                        // the removed button while the device is still plugged in.
                        boolean hasUSB = usbManager.isUsbMassStorageConnected();
                        if (hasUSB) {
                            // Shows this same dialog again with USB_STORAGE_CONNECTED. This
                            // replaces mAlertDialog and repeats until the device is actually gone.
                            showUSBConnectedDialog(UpgradeStatus.USB_STORAGE_CONNECTED);
                        } else {
                            // applyAlreadyDownloadedImage runs on its own thread, so the UI thread
                            // is not blocked while the image is applied.
                            Thread applyImageThread = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    UpgradeController.getInstance(getActivity()).applyAlreadyDownloadedImage();

                                }
                            }, "ApplyAlreadyDownloadedImageThread");
                            applyImageThread.start();
                        }


                    }
                });
                break;
            default:
                // For any other previous status there is nothing to continue, so the removed
                // button only closes the dialog.
                builder.setPositiveButton(R.string.upgrade_error_btn_usb_removed, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialog.dismiss();
                    }
                });
                break;
        }
        builder.setMessage(R.string.upgrade_usb_mounted_error);
        // The title is the enum constant's name, not a localized string.
        builder.setTitle(status.name());
        builder.setCancelable(false);


        mAlertDialog = builder.create();
        mAlertDialog.show();

    }

    /**
     * Show the upgrade available dialog
     */
    public void showUpgradeAvailableDialog(UpgradeStatus status) {
        if (!isFragmentVisible()) {
            return;
        }
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton(R.string.upgrade_error_btn_back_to_settings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                goBack();
                mAlertDialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.upgrade_available_btn_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
                // The choice is passed on as a broadcast status instead of calling the controller
                // directly, so whatever listens to the broadcaster decides the next step.
                UpgradeStateBroadcaster.getInstance(getActivity()).broadcastStatus(UpgradeStatus.UPGRADE_AVAILABLE_PRESSED_BY_USER);
            }
        });


        builder.setTitle(R.string.upgrade_available_dialog_title);
        builder.setCancelable(false);

        mAlertDialog = builder.create();
        mAlertDialog.show();

        // The positive button is enabled right away.
        final Button okButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton != null) {
            okButton.setEnabled(true);
        }
    }

    /**
     * Show the dialog that no upgrade is available.
     */
    public void showNoUpgradeAvailableDialog(UpgradeStatus status) {
        if (!isFragmentVisible()) {
            return;
        }
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton(R.string.upgrade_error_btn_back_to_settings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                goBack();
                mAlertDialog.dismiss();
            }
        });

        // The positive button gets a label and a handler, but it is disabled right after show(),
        // so only the back-to-settings button can be used.
        builder.setPositiveButton(R.string.upgrade_available_btn_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
            }
        });

        builder.setTitle(R.string.upgrade_not_available_dialog_title);
        builder.setCancelable(false);

        mAlertDialog = builder.create();
        mAlertDialog.show();

        // The positive button stays disabled.
        final Button okButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton != null) {
            // Disabled after show(), because the button does not exist before the dialog is shown.
            okButton.setEnabled(false);
        }
    }

    /**
     * Show an error with the given status
     */
    public void showGeneralErrorDialog(UpgradeStatus status) {
        if (!isFragmentVisible()) {
            return;
        }
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton(R.string.upgrade_error_btn_back_to_settings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBack();
                mAlertDialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.upgrade_available_btn_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
            }
        });


        builder.setTitle(R.string.upgrade_general_error_dialog_title);
        // The message comes from the status itself, so one dialog serves every error status.
        builder.setMessage(status.getMessage());
        builder.setCancelable(false);

        mAlertDialog = builder.create();
        mAlertDialog.show();

        // The positive button stays disabled.
        final Button okButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton != null) {
            // As in the no-upgrade dialog, the positive button is disabled, so the user can only
            // leave through back-to-settings.
            okButton.setEnabled(false);
        }
    }

    /**
     * Show dialog that you can not power off the device while upgrading
     */
    public void showDoNotPowerOffDialog(UpgradeStatus status) {
        if (!isFragmentVisible()) {
            return;
        }
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton(R.string.upgrade_do_not_poweroff_btn_exit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The refusal is broadcast before navigating back, so it is sent even if goBack
                // then finishes the activity.
                UpgradeStateBroadcaster.getInstance(getActivity()).broadcastStatus(UpgradeStatus.UPGRADE_DO_NOT_POWEROFF_WARNING_REFUSED);
                goBack();
                mAlertDialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.upgrade_do_not_poweroff_btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting only broadcasts the answer and closes the dialog; the fragment stays
                // where it is.
                UpgradeStateBroadcaster.getInstance(getActivity()).broadcastStatus(UpgradeStatus.UPGRADE_DO_NOT_POWEROFF_WARNING_ACCEPTED);
                mAlertDialog.dismiss();
            }
        });

        builder.setIcon(R.drawable.config_alarm_icon_yellow);
        builder.setTitle(R.string.upgrade_do_not_poweroff_dialog_title);
        builder.setMessage(R.string.upgrade_do_not_poweroff_text);
        builder.setCancelable(false);

        mAlertDialog = builder.create();
        mAlertDialog.show();

    }

    /**
     * Show the disclaimer
     */
    public void showDisclaimerDialog(UpgradeStatus status) {
        if (!isFragmentVisible()) {
            return;
        }
        dismissAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);

        builder.setNegativeButton(R.string.upgrade_disclaimer_btn_exit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The refusal is broadcast first, then the fragment navigates back, and only then
                // is the dialog closed.
                UpgradeStateBroadcaster.getInstance(getActivity()).broadcastStatus(UpgradeStatus.UPGRADE_DISCLAIMER_REFUSED);
                goBack();
                mAlertDialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.upgrade_disclaimer_btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                UpgradeStateBroadcaster.getInstance(getActivity()).broadcastStatus(UpgradeStatus.UPGRADE_DISCLAIMER_ACCEPTED);
                mAlertDialog.dismiss();
            }
        });

        builder.setTitle(R.string.upgrade_disclaimer_dialog_title);

        // Set custom view layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.layout_fragment_upgrade_ongoing_disclaimer, null);

        // The disclaimer layout must contain a ScrollStateScrollView with this id; otherwise this
        // cast fails or the view is null.
        ScrollStateScrollView scrollViewDisclaimerText = (ScrollStateScrollView) view.findViewById(R.id.scrollViewDisclaimerText);
        // The listener reads mAlertDialog when the bottom is reached, which by then is the dialog
        // created below. The null check covers a callback that fires before show() has created the
        // buttons.
        scrollViewDisclaimerText.setScrollViewStateListener(new ScrollViewStateListener() {

            @Override
            public void onBottomReached() {
                // Enable the OK button after the user has read the content of the scrollview.
                final Button okButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (okButton != null) {
                    okButton.setEnabled(true);
                }

            }
        });

        builder.setView(view);

        builder.setCancelable(false);

        // The dialog is created after the scroll listener is attached, so the listener's reference
        // to mAlertDialog resolves to this dialog once it is assigned here.
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }



    /**
     * Show the upgrade availability checking in progress of the upgrade.
     * User can press cancel to stop this progress.
     */
    public void showCheckingUpgradeProgress(UpgradeStatus status) {
        if (!isFragmentVisible()) {
            return;
        }
        // Cleared before any dialog work, so a cancel from an earlier check run does not carry
        // over.
        mUpgradeProgressWasCancelled = false;
        dismissAlertDialog();
        // Keeps the screen on while checking runs. The flag is cleared in the dismiss listener
        // below, however the dialog is closed.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlertDialog.Builder builder = new AlertDialog.Builder(getAbstractActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton(R.string.upgrade_checking_progress_btn_cancel_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cancelled flag is set before the cancel status is broadcast and before the
                // dialog is dismissed.
                mUpgradeProgressWasCancelled = true;
                UpgradeStateBroadcaster.getInstance(getActivity()).broadcastStatus(UpgradeStatus.UPGRADE_CHECKING_PROGRESS_CANCELED);
                mAlertDialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.upgrade_checking_progress_btn_upgrade_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();

            }
        });

        builder.setTitle(R.string.upgrade_checking_in_progress_dialog_title);

        // Set custom view layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.layout_fragment_upgrade_checking_progress, null);

        builder.setView(view);

        builder.setCancelable(false);

        mAlertDialog = builder.create();

        // Attached before show(), so every dismissal clears the keep-screen-on flag. This includes
        // either button and a later dismissAlertDialog call from another show method.
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "showCheckingUpgradeProgress onDismiss() ");
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            }
        });
        mAlertDialog.show();

        // The positive button stays disabled while checking.
        final Button okButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The upgrade button stays disabled here; nothing in this method enables it again.
        if (okButton != null) {
            okButton.setEnabled(false);
        }
    }

    /**
     * Dismiss any previously created AlertDialog.
     */
    protected void dismissAlertDialog() {
        // isShowing is checked so that calling this with no dialog, or with one already closed,
        // does nothing.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Check if we have an Ethernet connection
     */
    protected boolean hasInternet() {
        // Returns false when the fragment is detached from its activity.
        if (getActivity() == null) {
            return false;
        }
        // Only an Ethernet link is checked, through RemoteCommandUtils, using the application
        // context.
        return RemoteCommandUtils.hasEthernetConnection(getActivity().getApplicationContext());

    }

    /**
     * Show the navigation/slide menu
     */
    protected void showNavigationMenu() {
        NavigationActivity activity = getNavigationActivity();
        if (activity != null) {
            // GONE in hideNavigationMenu removes the drawer from layout, while VISIBLE here
            // restores it. Both do nothing without a navigation activity.
            activity.getNavigationHandler().getMenuDrawer().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the navigation/slide menu
     */
    protected void hideNavigationMenu() {
        NavigationActivity activity = getNavigationActivity();
        if (activity != null) {
            activity.getNavigationHandler().getMenuDrawer().setVisibility(View.GONE);
        }
    }

    /**
     * Disable the home button so that the user can not navigate back
     */
    protected void disableHomeButton() {
        // Assumes the host activity is an AppCompatActivity with a support action bar. Only
        // display-home-as-up is turned off; setHomeButtonEnabled is left unchanged.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        }
    }

    /**
     * Enable the home button so that the user can navigate back
     */
    protected void enableHomeButton() {
        // Unlike disableHomeButton, this sets both display-home-as-up and home-button-enabled to
        // true.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    protected boolean isFragmentVisible() {
        // Reflects only the onResume and onPause window, not whether the view is actually drawn on
        // screen.
        return mFragmentVisible;
    }

    /**
     * Subclasses decide which show method, if any, each status triggers.
     */
    @Override
    public abstract void onUpgradeStatusChanged(UpgradeStatus status);

    /**
     * Receives progress updates together with a percentage; what the value is used for is up to
     * each subclass.
     */
    @Override
    public abstract void onUpgradeStatusProgressChanged(UpgradeStatus status, int percentage);
}
