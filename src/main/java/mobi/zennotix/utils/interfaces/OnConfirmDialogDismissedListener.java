/*
 * A plain class, not an interface, so callers subclass it and override only the callbacks they
 * need. An override of onConfirm or onCancel replaces the default's dismiss call, so it calls
 * dismiss or super itself when it still wants the dialog closed.
 */
package mobi.zennotix.utils.interfaces;

import android.content.DialogInterface;

/**
 * Listener of a confirm dialog made by {@link mobi.zennotix.utils.DialogUtils}. Override
 * onConfirm or onCancel to act on the button that was pressed; the defaults dismiss the dialog.
 */
public class OnConfirmDialogDismissedListener {

    /**
     * Called when the ok button was pressed.
     *
     * @param dialog the dialog that was confirmed.
     */
    public void onConfirm(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Called when the cancel button was pressed.
     *
     * @param dialog the dialog that was cancelled.
     */
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * @return true when the back key or a touch outside may close the dialog.
     */
    public boolean isCancelable() {
        return true;
    }
}
