package flipboard.gui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import flipboard.activities.FlipboardActivity;

/**
 * A modal spinner with a message, for work the user waits on.
 */
public class FLProgressDialogFragment extends DialogFragment {
    public FLDialogAdapter dialogListener;
    private int messageId;

    public void setMessageRes(int messageId) {
        this.messageId = messageId;
    }

    public void show(FlipboardActivity activity, String tag) {
        if (activity.isRunning()) {
            show(activity.getSupportFragmentManager(), tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        if (messageId != 0) {
            dialog.setMessage(getString(messageId));
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dialogListener != null) {
            dialogListener.onCancel(this);
        }
    }

    /** Does nothing for a dialog never shown, as when a fast answer cancels its delayed show. */
    @Override
    public void dismiss() {
        if (getFragmentManager() != null) {
            super.dismiss();
        }
    }
}
