package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView.
 */
public class FLTextView extends TextView implements FLTextIntf {

    public FLTextView(Context context) {
        super(context);
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Text size in the given unit (TypedValue.COMPLEX_UNIT_*), from a whole number. */
    public void applyTextSize(int unit, int size) {
        setTextSize(unit, size);
    }
}
