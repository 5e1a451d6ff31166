package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * The contract of every item view on a section page: the item it shows, the view itself, and
 * the hooks the page and adapter use. An item view binds its item in {@link #setItem} or in
 * {@link #bind}, whichever it overrides.
 */
public interface SectionViewHolder {
    View getView();

    FeedItem getItem();

    default void setItem(Section section, FeedItem item) {
    }

    /** The page binds its items here; a view that binds in setItem gets the item there. */
    default void bind(Section section, FeedItem item) {
        setItem(section, item);
    }

    /** The view a hint about this item points at, or null. */
    default View getHintView(int hintId) {
        return null;
    }

    /** The view of one of the item's actions (like, comment, flip), or null. */
    default View getActionView(int actionId) {
        return null;
    }

    default void setActionClickListener(int actionId, View.OnClickListener listener) {
    }

    default boolean isSelectable(int actionId) {
        return true;
    }

    default boolean setTopOffset(int offset) {
        return false;
    }

    default boolean isEdgeToEdge() {
        return false;
    }

    default boolean isFullWidth() {
        return false;
    }

    default boolean isDecorated() {
        return true;
    }

    default boolean isSection() {
        return false;
    }
}
