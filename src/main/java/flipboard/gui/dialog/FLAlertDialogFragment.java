/*
 * Builds an AlertDialog from values set before showing and forwards each user action to
 * dialogListener. Resource ids win over strings, and a list adapter wins over any message. A
 * button is added only when its text id is nonzero. Subclasses that build their own dialog read
 * the protected ids. Cancel and dismiss reach the listener after the DialogFragment's own
 * handling.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import flipboard.activities.FlipboardActivity;

/**
 * An alert as a dialog fragment: a title, then a message or a list, and up to two buttons. What
 * the user does goes to dialogListener.
 */
public class FLAlertDialogFragment extends DialogFragment {
    /**
     * May stay null; every callback checks it first, so actions on a dialog without a listener are
     * simply dropped.
     */
    public FLDialogAdapter dialogListener;
    public ListAdapter listAdapter;
    private CharSequence title;
    private CharSequence message;
    protected int titleId;
    private int messageId;
    protected int positiveButtonId;
    protected int negativeButtonId;

    public void setTitle(int titleId) {
        this.titleId = titleId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(int messageId) {
        this.messageId = messageId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButton(int textId) {
        this.positiveButtonId = textId;
    }

    public void setNegativeButton(int textId) {
        this.negativeButtonId = textId;
    }

    public void show(FlipboardActivity activity, String tag) {
        // Shows only while the activity runs; otherwise the call does nothing and the listener
        // never hears from this dialog.
        if (activity.isRunning()) {
            show(activity.getSupportFragmentManager(), tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 0 means unset for every id here, since no resource has id 0; with both a title id and a
        // title string, the id wins.
        if (titleId != 0) {
            builder.setTitle(titleId);
        } else if (title != null) {
            builder.setTitle(title);
        }
        // A list replaces the message: with an adapter set, neither the message id nor the message
        // string is shown, and the listener gets the chosen row's position as which.
        if (listAdapter != null) {
            builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialogListener != null) {
                        dialogListener.onItemChosen(FLAlertDialogFragment.this, which);
                    }
                }
            });
        } else if (messageId != 0) {
            builder.setMessage(messageId);
        } else if (message != null) {
            builder.setMessage(message);
        }
        if (positiveButtonId != 0) {
            builder.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialogListener != null) {
                        dialogListener.onPositiveButtonClicked(FLAlertDialogFragment.this);
                    }
                }
            });
        }
        if (negativeButtonId != 0) {
            builder.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialogListener != null) {
                        dialogListener.onNegativeButtonClicked(FLAlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Backing out or tapping outside leads here and then to onDismiss, so the listener hears
        // onCancel before onDialogDismissed.
        if (dialogListener != null) {
            dialogListener.onCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogListener != null) {
            dialogListener.onDialogDismissed(this);
        }
    }
}
