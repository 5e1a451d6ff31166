/*
 * Keeps the collapsed-results row of the drawer search: a CollapsedItemList sits in a list of rows
 * and, when expanded, splices its hidden items into that list at its own position and tells the
 * adapter to redraw.
 */
package flipboard.gui;

import java.util.List;

import flipboard.model.ContentDrawerListItem;

/**
 * Search results in the content drawer.
 */
public class FLSearchView {

    /**
     * A row standing for results that are not shown yet; expanding puts them in its place.
     */
    public static class CollapsedItemList implements ContentDrawerListItem {
        /**
         * The constructor keeps the given lists themselves, not copies, so expand changes the
         * caller's rows in place.
         */
        private final String name;
        private final List<ContentDrawerListItem> items;
        private final List<Object> rows;
        private final ContentDrawerListItemAdapter adapter;

        public CollapsedItemList(String name, List<ContentDrawerListItem> items, List<Object> rows, ContentDrawerListItemAdapter adapter) {
            this.name = name;
            this.items = items;
            this.rows = rows;
            this.adapter = adapter;
        }

        public void expand() {
            // Example: rows [A, this, D] with items [B, C] become [A, B, C, D]. Once this row has
            // been removed, indexOf returns -1, so a second call changes nothing.
            int index = rows.indexOf(this);
            if (index >= 0) {
                rows.remove(index);
                rows.addAll(index, items);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemType() {
            return 9;
        }

        @Override
        public boolean isDisabled() {
            return false;
        }

        @Override
        public String getService() {
            return null;
        }

        @Override
        public List<ContentDrawerListItem> getChildren() {
            return null;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return null;
        }
    }
}
