/*
 * Builds and shows AlertDialogs in two families. Confirm dialogs have a positive and a negative
 * button that report to an OnConfirmDialogDismissedListener. Alert and info dialogs have one
 * neutral button that only dismisses. Resource-id overloads resolve their strings and delegate to
 * the String overloads. The create methods only build a dialog, while the show methods build it
 * and then display it unless the Activity is finishing. The shorter overloads fill in the platform
 * icon and button labels.
 */
package mobi.zennotix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import mobi.zennotix.utils.interfaces.OnConfirmDialogDismissedListener;

/**
 * Dialog utils that show for example a confirm dialog or an alert dialog
 * all on your UI-thread. These simple and powerful methods are very handy
 * for often used dialog types.
 */
public class DialogUtils {

    /**
     * Tries to close the given dialogs. Currently it's compatible with all dialogs.
     *
     * @param dialogs the dialogs to close.
     */
    public static final void close(Dialog... dialogs) {

        // The array is walked from its last index down. Slots are cleared only in the array passed
        // in; when dialogs are passed as separate arguments, that array is created for this call,
        // so the caller's own variables still hold the dialogs.
        int i = dialogs.length - 1;
        while (i >= 0) {
            Dialog dialog = dialogs[i];

            // Null entries and dialogs that are not showing are left in place and not cleared.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialogs[i] = null;
            }
            i--;

        }

    }

    /**
     * Creates a confirm dialog.
     *
     * @param context           the context to use.
     * @param titleResourceId   the title if you can't pass a simple string.
     * @param messageResourceId the message if you can't pass a simple string.
     * @param iconResourceId    the icon to show in the dialog.
     * @param okButtonTextId    text for the ok button.
     * @param cancelButtonTextId    text for the cancel button.
     * @param listener          the listener to show if user pressed yes or no.
     *
     * @return the confirm dialog.
     */
    public static final AlertDialog createConfirmDialog(Context context, int titleResourceId, int messageResourceId, int iconResourceId, int okButtonTextId, int cancelButtonTextId, final OnConfirmDialogDismissedListener listener) {

        // A zero id means no text: the title or message becomes null, so the builder shows none
        // instead of looking up resource 0.
        String title = titleResourceId != 0 ? context.getString(titleResourceId) : null;
        String message = messageResourceId != 0 ? context.getString(messageResourceId) : null;

        return createConfirmDialog(context, title, message, iconResourceId, okButtonTextId, cancelButtonTextId, listener);
    }

    /**
     * Creates a confirm dialog.
     *
     * @param context           the context to use.
     * @param title          the title.
     * @param message the message text.
     * @param iconResourceId    the icon to show in the dialog.
     * @param okButtonTextId    text for the ok button.
     * @param cancelButtonTextId    text for the cancel button.
     * @param listener          the listener to show if user pressed yes or no.
     *
     * @return the confirm dialog.
     */
    public static final AlertDialog createConfirmDialog(Context context, String title, String message, int iconResourceId, int okButtonTextId, int cancelButtonTextId, final OnConfirmDialogDismissedListener listener) {

        // A missing listener is replaced by a default OnConfirmDialogDismissedListener, so the
        // button callbacks below need no null check. The listener's isCancelable flag controls
        // both back-key and outside-tap cancellation.
        final OnConfirmDialogDismissedListener dismissListener = listener != null ? listener : new OnConfirmDialogDismissedListener();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(iconResourceId);
        builder.setMessage(message);
        builder.setTitle(title);
        // setCancelable governs the back key; setCanceledOnTouchOutside further down governs taps
        // outside the dialog. Both follow the same listener flag.
        builder.setCancelable(dismissListener.isCancelable());
        builder.setNegativeButton(cancelButtonTextId, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The negative button reports onCancel. Cancelling with the back key or an outside
                // tap does not reach this callback, because no OnCancelListener is set on the
                // dialog.
                dismissListener.onCancel(dialog);
            }
        });
        builder.setPositiveButton(okButtonTextId, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The positive button reports onConfirm. AlertDialog dismisses itself after either
                // button is clicked, so the listener does not need to close it.
                dismissListener.onConfirm(dialog);
            }
        });

        AlertDialog dialog = builder.create();
        // Outside-tap cancellation is a setting on the Dialog rather than the builder, so it is
        // applied after create.
        dialog.setCanceledOnTouchOutside(dismissListener.isCancelable());
        return dialog;
    }

    /**
     * Shows a confirm dialog.
     *
     * @param context           the context to use.
     * @param title          the title.
     * @param message the message text.
     * @param iconResourceId    the icon to show in the dialog.
     * @param okButtonTextId    text for the ok button.
     * @param cancelButtonTextId    text for the cancel button.
     * @param listener          the listener to show if user pressed yes or no.
     *
     * @return the confirm dialog.
     */
    public static final AlertDialog showConfirmDialog(Activity context, String title, String message, int iconResourceId, int okButtonTextId, int cancelButtonTextId, final OnConfirmDialogDismissedListener listener) {

        AlertDialog dialog = createConfirmDialog(context, title, message, iconResourceId, okButtonTextId, cancelButtonTextId, listener);

        // Showing a window over a finishing Activity can fail, so the dialog is then returned
        // without being shown.
        if (!context.isFinishing()) {
            dialog.show();
        }

        return dialog;
    }

    /**
     * Shows a confirm dialog.
     *
     * @param context           the context to use.
     * @param titleResourceId   integer for the string resource of the title of the dialog.
     * @param messageResourceId integer for the string resource of the message of the dialog.
     * @param iconResourceId    the icon to show in the dialog.
     * @param okButtonTextId    text for the ok button.
     * @param cancelButtonTextId    text for the cancel button.
     * @param listener          the listener to show if user pressed yes or no.
     *
     * @return the confirm dialog.
     */
    public static final AlertDialog showConfirmDialog(Activity context, int titleResourceId, int messageResourceId, int iconResourceId, int okButtonTextId, int cancelButtonTextId, final OnConfirmDialogDismissedListener listener) {

        // Same zero-means-none rule as the resource overload of createConfirmDialog.
        String title = titleResourceId != 0 ? context.getString(titleResourceId) : null;
        String message = messageResourceId != 0 ? context.getString(messageResourceId) : null;

        return showConfirmDialog(context, title, message, iconResourceId, okButtonTextId, cancelButtonTextId, listener);
    }

    /**
     * Shows a confirm dialog.
     *
     * @param context           the context to use.
     * @param titleResourceId   integer for the string resource of the title of the dialog.
     * @param messageResourceId integer for the string resource of the message of the dialog.
     * @param okButtonTextId    text for the ok button.
     * @param listener          the listener for when a user has confirmed the dialog.
     *
     * @return the confirm dialog.
     */
    public static final AlertDialog showConfirmDialog(final Activity context, int titleResourceId, int messageResourceId, int okButtonTextId, final OnConfirmDialogDismissedListener listener) {

        // Fills in the platform alert icon and the platform cancel string for the negative button.
        return showConfirmDialog(context, titleResourceId, messageResourceId, android.R.drawable.ic_dialog_alert, okButtonTextId, android.R.string.cancel, listener);
    }

    /**
     * Shows a confirm dialog.
     *
     * @param context           the context to use.
     * @param titleResourceId   integer for the string resource of the title of the dialog.
     * @param messageResourceId integer for the string resource of the message of the dialog.
     * @param listener          the listener to show if user pressed yes or no.
     *
     * @return the confirm dialog.
     */
    public static final AlertDialog showConfirmDialog(final Activity context, int titleResourceId, int messageResourceId, final OnConfirmDialogDismissedListener listener) {

        // Uses the platform alert icon, with the platform yes and no strings as the button labels.
        return showConfirmDialog(context, titleResourceId, messageResourceId, android.R.drawable.ic_dialog_alert, android.R.string.yes, android.R.string.no, listener);
    }

    /**
     * Shows a confirm dialog.
     *
     * @param context           the context to use.
     * @param titleResourceId   integer for the string resource of the title of the dialog.
     * @param message           the message to show in the dialog.
     * @param listener          the listener to show if user pressed yes or no.
     *
     * @return the confirm dialog.
     */
    public static final AlertDialog showConfirmDialog(final Activity context, int titleResourceId, String message, final OnConfirmDialogDismissedListener listener) {

        // titleResourceId must name a real string here: it is resolved directly, without the zero
        // check that the other id overloads apply.
        return showConfirmDialog(context, context.getString(titleResourceId), message, android.R.drawable.ic_dialog_alert, android.R.string.yes, android.R.string.no, listener);
    }

    /**
     * Creates a dialog.
     *
     * @param context           the context to use.
     * @param titleResourceId   the title if you can't pass a simple string.
     * @param messageResourceId the message if you can't pass a simple string.
     * @param iconResourceId    the icon to show in the dialog.
     * @param buttonTextId      text for the button.
     *
     * @return the dialog.
     */
    public static final AlertDialog createAlertDialog(Context context, int titleResourceId, int messageResourceId, int iconResourceId, int buttonTextId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(iconResourceId);
        // The builder resolves these ids itself, so they must name real string resources; the
        // zero-means-none rule of the confirm overloads does not apply here.
        builder.setMessage(messageResourceId);
        builder.setTitle(titleResourceId);
        builder.setCancelable(true);
        // The single neutral button only dismisses and reports nothing to the caller; use a
        // confirm dialog when the user's choice matters.
        builder.setNeutralButton(buttonTextId, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // The back key, an outside tap and the button all close the dialog.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Creates a dialog.
     *
     * @param context           the context to use.
     * @param title          the title.
     * @param message the message text.
     * @param iconResourceId    the icon to show in the dialog.
     * @param buttonTextId      text for the button.
     *
     * @return the dialog.
     */
    public static final AlertDialog createAlertDialog(Context context, String title, String message, int iconResourceId, int buttonTextId) {

        // Same layout as the id overload, but the title and message texts are used as given.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(iconResourceId);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setNeutralButton(buttonTextId, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Shows an info dialog.
     *
     * @param context           the context to use.
     * @param titleResourceId   integer for the string resource of the title of the dialog.
     * @param messageResourceId integer for the string resource of the message of the dialog.
     *
     * @return the info dialog.
     */
    public static final AlertDialog showInfoDialog(final Activity context, int titleResourceId, int messageResourceId) {

        // Info variant: the platform info icon with the platform OK label.
        return showAlertDialog(context, titleResourceId, messageResourceId, android.R.drawable.ic_dialog_info, android.R.string.ok);
    }

    /**
     * Shows an alert dialog.
     *
     * @param context           the context to use.
     * @param titleResourceId   integer for the string resource of the title of the dialog.
     * @param messageResourceId integer for the string resource of the message of the dialog.
     */
    public static final AlertDialog showAlertDialog(final Activity context, int titleResourceId, int messageResourceId) {

        // Uses the platform alert icon and the OK label; both ids go through the builder, so
        // neither may be zero.
        return showAlertDialog(context, titleResourceId, messageResourceId, android.R.drawable.ic_dialog_alert, android.R.string.ok);
    }

    /**
     * Shows an alert dialog.
     *
     * @param context           the context to use.
     * @param title             the title text.
     * @param message the message text.
     */
    public static final AlertDialog showAlertDialog(final Activity context, String title, String message) {

        // String variant with the same default icon and OK label.
        return showAlertDialog(context, title, message, android.R.drawable.ic_dialog_alert, android.R.string.ok);
    }

    /**
     * Shows an alert dialog.
     *
     * @param context           the context to use.
     * @param titleResourceId   integer for the string resource of the title of the dialog.
     * @param messageResourceId integer for the string resource of the message of the dialog.
     * @param iconResourceId    the icon to show in the dialog.
     * @param buttonTextId      text for the ok button.
     */
    public static final AlertDialog showAlertDialog(final Activity context, int titleResourceId, int messageResourceId, int iconResourceId, int buttonTextId) {

        AlertDialog dialog = createAlertDialog(context, titleResourceId, messageResourceId, iconResourceId, buttonTextId);

        // The dialog is built even when the Activity is finishing, and is returned unshown in that
        // case.
        if (!context.isFinishing()) {

            dialog.show();
        }

        return dialog;
    }

    /**
     * Shows an alert dialog.
     *
     * @param context           the context to use.
     * @param title           Title of the dialog
     * @param message            Message of the dialog
     * @param iconResourceId    the icon to show in the dialog.
     * @param buttonTextId      text for the ok button.
     */
    public static final AlertDialog showAlertDialog(final Activity context, String title, String message, int iconResourceId, int buttonTextId) {

        AlertDialog dialog = createAlertDialog(context, title, message, iconResourceId, buttonTextId);

        // Same finishing check as the id overload, so a closing screen never receives a new window
        // from here.
        if (!context.isFinishing()) {

            dialog.show();
        }

        return dialog;
    }
}
