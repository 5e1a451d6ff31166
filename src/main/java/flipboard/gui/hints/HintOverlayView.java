package flipboard.gui.hints;

import android.view.View;

/**
 * Overlay that points a hint at a view of the page below it.
 */
public class HintOverlayView {
    /** A page that can say which of its views a hint should point at. */
    public interface HintTargetSelector {
        View findHintTarget(String hintId);
    }
}
