package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * Stack of views: a pushed view is added on top and shown.
 */
public class FLViewFlipper extends ViewFlipper {

    public FLViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void pushView(View view) {
        addView(view);
        setDisplayedChild(getChildCount() - 1);
    }
}
