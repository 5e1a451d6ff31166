package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Static text on cards and overlays.
 */
public class FLStaticTextView extends TextView implements FLTextIntf {

    public FLStaticTextView(Context context) {
        super(context);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Text size in the given unit (TypedValue.COMPLEX_UNIT_*), from a whole number. */
    public void setTextSize(int unit, int size) {
        super.setTextSize(unit, (float) size);
    }

    public void setLineSpacingMultiplier(float multiplier) {
        setLineSpacing(getLineSpacingExtra(), multiplier);
    }
}
