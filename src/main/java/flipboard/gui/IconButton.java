package flipboard.gui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A button with an icon and text that can show a loading state: while loading it shows the given
 * text and takes no clicks.
 */
public class IconButton extends AppCompatButton {
    private CharSequence idleText;
    private boolean idleEnabled;
    private boolean loading;

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Centres icon and text as one group, or lets the icon keep to the edge. */
    public void setCenterIconAndTextTogether(boolean together) {
        setGravity(together ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public void startLoading(String loadingText) {
        if (!loading) {
            loading = true;
            idleText = getText();
            idleEnabled = isEnabled();
        }
        setText(loadingText);
        setEnabled(false);
    }

    public void stopLoading() {
        if (loading) {
            loading = false;
            setText(idleText);
            setEnabled(idleEnabled);
        }
    }
}
