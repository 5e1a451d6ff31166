package flipboard.toolbox.flipping;

/**
 * What a page or view in a flip container hears from it: whether it is on screen, and whether the
 * user is dragging.
 */
public interface FLViewIntf {

    default void onVisibilityChanged(boolean visible) {
    }

    default void onScrollingChanged(boolean isDragging) {
    }
}
