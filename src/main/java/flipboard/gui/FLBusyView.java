/*
 * A progress bar set to indeterminate mode in both constructors, so it always spins instead of
 * showing a level.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Spinner shown while something loads.
 */
public class FLBusyView extends ProgressBar {

    public FLBusyView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public FLBusyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
