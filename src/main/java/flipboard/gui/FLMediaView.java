package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that the image loader fills with remote images.
 */
public class FLMediaView extends ImageView {

    public FLMediaView(Context context) {
        super(context);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
