package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The ViewGroup that holds flipping pages. Every child fills it; a child that is a
 * {@link FlippableChild} draws itself with the scrubber at {@link #getScrubberAlpha()}, which
 * fades while a flip is under way.
 */
public abstract class FlippingContainer extends ViewGroup {
    private int scrubberAlpha = 255;

    public FlippingContainer(Context context) {
        super(context);
    }

    public FlippingContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getScrubberAlpha() {
        return scrubberAlpha;
    }

    protected void setScrubberAlpha(int alpha) {
        if (alpha != scrubberAlpha) {
            scrubberAlpha = alpha;
            invalidate();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child instanceof FlippableChild && child.getVisibility() == VISIBLE && !child.isLayoutRequested()) {
            int save = canvas.save();
            canvas.translate(child.getLeft(), child.getTop());
            ((FlippableChild) child).drawWithScrubber(canvas, scrubberAlpha);
            canvas.restoreToCount(save);
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
