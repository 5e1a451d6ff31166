/*
 * Builds each toast by hand: a TextView with white text and medium-spacing padding, set on a
 * GradientDrawable of the chosen colour and shown as a short Toast. The instance and static
 * methods all lead into show and differ only in colour and optional icon. The static forms make a
 * throwaway FLToast for a single message.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import flipboard.app.R;

/**
 * The app's toast: a short message on a rounded plate whose colour tells success, error and plain
 * information apart, optionally with an icon beside the text.
 */
public class FLToast {
    private static final int COLOR_MESSAGE = Color.rgb(0x33, 0x33, 0x33);
    private static final int COLOR_SUCCESS = Color.rgb(0x2e, 0x7d, 0x32);
    private static final int COLOR_ERROR = Color.rgb(0xc6, 0x28, 0x28);

    private final Context context;

    public FLToast(Context context) {
        this.context = context;
    }

    public void showMessage(String message) {
        // An icon of 0 means no icon; show then sets no compound drawable.
        show(message, COLOR_MESSAGE, 0);
    }

    public void showMessage(@DrawableRes int iconRes, String message) {
        show(message, COLOR_MESSAGE, iconRes);
    }

    public void showSuccess(String message) {
        show(message, COLOR_SUCCESS, 0);
    }

    public void showError(String message) {
        show(message, COLOR_ERROR, 0);
    }

    public static void showMessage(Context context, String message) {
        new FLToast(context).showMessage(message);
    }

    public static void showError(Context context, String message) {
        new FLToast(context).showError(message);
    }

    private void show(String message, int color, @DrawableRes int iconRes) {
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER_VERTICAL);
        // The same dimension is used as the padding, the gap between icon and text, and the corner
        // radius, so the plate's rounding follows the spacing.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.spacing_medium);
        text.setPadding(padding, padding, padding, padding);
        text.setCompoundDrawablePadding(padding);
        if (iconRes != 0) {
            text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(color);
        plate.setCornerRadius(padding);
        text.setBackground(plate);
        // The Toast is built on the application context, while the TextView and its resources use
        // the context given to the constructor.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(text);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
