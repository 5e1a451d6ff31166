package flipboard.gui;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast for success, error and plain messages.
 */
public class FLToast {

    private final Context context;

    public FLToast(Context context) {
        this.context = context;
    }

    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showSuccess(String message) {
        showMessage(message);
    }

    public void showError(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context context, String message) {
        new FLToast(context).showMessage(message);
    }

    public static void showError(Context context, String message) {
        new FLToast(context).showError(message);
    }
}
