package flipboard.toolbox.flipping;

/**
 * Callbacks a flip page, or a view on one, gets from the flip container.
 */
public interface FLViewIntf {
    /** The page holding this view came on screen (true) or left it (false). */
    default void onVisibilityChanged(boolean visible) {
    }

    /** The user started (true) or stopped (false) dragging the pages. */
    default void onScrollingChanged(boolean isDragging) {
    }
}
