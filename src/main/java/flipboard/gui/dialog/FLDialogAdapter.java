package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Callbacks of the app's dialog fragments; every one is a no-op until overridden.
 */
public class FLDialogAdapter {
    public void onPositiveButtonClicked(DialogFragment dialog) {
    }

    public void onNegativeButtonClicked(DialogFragment dialog) {
    }

    /** A row of a list dialog was picked. */
    public void onItemChosen(DialogFragment dialog, int which) {
    }

    /** The user backed out of the dialog or tapped outside it. */
    public void onCancel(DialogFragment dialog) {
    }

    /** The dialog went away, whatever the reason. */
    public void onDialogDismissed(DialogFragment dialog) {
    }
}
