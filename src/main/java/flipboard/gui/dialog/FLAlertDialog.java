package flipboard.gui.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * The app's plain alert dialog; its builder is the AppCompat one, shown through
 * FlipboardActivity.showAlertDialog.
 */
public class FLAlertDialog {
    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
