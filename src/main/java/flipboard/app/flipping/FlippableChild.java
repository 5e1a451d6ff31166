package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * A page that lives inside a {@link FlippingContainer}: it may hold sub-pages and draws itself
 * with the container's scrubber.
 */
public interface FlippableChild {
    int getPageCount();

    int getCurrentPage();

    void setCurrentPage(int index);

    void setNextViewIndex(int direction);

    void drawWithScrubber(Canvas canvas, int alpha);

    View getView();
}
