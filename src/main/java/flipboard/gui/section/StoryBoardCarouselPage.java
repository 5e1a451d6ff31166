package flipboard.gui.section;

/**
 * A page of a story-board carousel, told when it becomes the active or selected one.
 */
public interface StoryBoardCarouselPage {
    void setCarouselPageActive(boolean active);

    default void onPageSelected(boolean storyboard) {
    }
}
