package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view for the name of a user or section.
 */
public class UsernameTextView extends FLTextView {

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
