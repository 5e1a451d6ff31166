/*
 * Builds a dialog around one validated text field from settings recorded before it is shown. The
 * setters only store values. onCreateDialog applies them to a new FLEditText and builds an
 * AlertDialog with the base fragment's titleId and button ids. onStart runs once the dialog is on
 * screen and replaces the positive button's click handling. After that, a positive tap only trims
 * the text, if asked, and reports to dialogListener; closing the dialog is left to the listener.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;

import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextWatcherAdapter;

/**
 * A dialog with one validated text field. The positive button does not close it: the listener
 * checks the field (getEditText().validate()) and dismisses the dialog itself.
 */
public class EditTextDialogFragment extends FLAlertDialogFragment {
    /**
     * Applied to the field in list order only while onCreateDialog runs, so validators added
     * afterwards never reach the field.
     */
    private final List<METValidator> validators = new ArrayList<>();
    private FLEditText editText;
    private int inputType;
    /**
     * Null leaves the field's own line mode; true or false come only from setSingleLine and
     * setMultiLine.
     */
    private Boolean singleLine;
    private String text;
    private boolean counter;
    private boolean trim;
    private boolean selectAllOnFocus;
    private boolean autoShowKeyboard;

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setSingleLine() {
        singleLine = true;
    }

    public void setMultiLine() {
        singleLine = false;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Shows how many characters the field holds. */
    public void enableCounter() {
        counter = true;
    }

    /** The field's text loses surrounding white space before the positive button is reported. */
    public void enableTrim() {
        trim = true;
    }

    public void setRequired() {
        // Inserted at the front, so the emptiness check comes before validators that addValidator
        // put in earlier.
        validators.add(0, new METValidator("") {
            @Override
            public boolean isValid(CharSequence text, boolean isEmpty) {
                return !isEmpty;
            }
        });
    }

    public void addValidator(METValidator validator) {
        validators.add(validator);
    }

    public void setTitleRes(int titleRes) {
        setTitle(titleRes);
    }

    public void setSelectAllOnFocus() {
        selectAllOnFocus = true;
    }

    public void setAutoShowKeyboard() {
        autoShowKeyboard = true;
    }

    public FLEditText getEditText() {
        return editText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        editText = new FLEditText(getActivity());
        if (inputType != 0) {
            // ORed into the field's current type, so the flags add to its default rather than
            // replace it; 0 means no change.
            editText.setInputType(editText.getInputType() | inputType);
        }
        if (singleLine != null) {
            editText.setSingleLine(singleLine);
        }
        for (METValidator validator : validators) {
            editText.addValidator(validator);
        }
        editText.setText(text);
        editText.setSelectAllOnFocus(selectAllOnFocus);
        if (counter) {
            editText.addTextChangedListener(new FLTextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    editText.setHelperText(String.valueOf(s.length()));
                }
            });
            // The text was set before the watcher was added, so the starting count is written
            // here: with text "abc" the helper reads 3.
            editText.setHelperText(String.valueOf(editText.length()));
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.spacing_medium);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(editText);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (positiveButtonId != 0) {
            builder.setPositiveButton(positiveButtonId, null);
        }
        if (negativeButtonId != 0) {
            builder.setNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialogListener != null) {
                        dialogListener.onNegativeButtonClicked(EditTextDialogFragment.this);
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        editText.setPadding(padding, padding, padding, padding);
        if (autoShowKeyboard && dialog.getWindow() != null) {
            // Asks for the keyboard to show when the dialog's window takes focus; getWindow can
            // return null, hence the check.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // The buttons exist only once the dialog is shown, which super.onStart does, so this
        // lookup must come after it.
        View positive = dialog == null ? null : dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            // Setting the button view's own listener bypasses AlertDialog's handling, which would
            // otherwise close the dialog after the tap.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (trim && editText.getText() != null) {
                        // Writing the trimmed text back also fires the counter watcher: "  hi "
                        // becomes "hi" and the helper shows 2.
                        editText.setText(editText.getText().toString().trim());
                    }
                    if (dialogListener != null) {
                        dialogListener.onPositiveButtonClicked(EditTextDialogFragment.this);
                    }
                }
            });
        }
    }
}
