/*
 * Holds a mixed list of drawer items, account rows and at most one loading marker, and maps each
 * entry to one of three row types. setItems replaces the list, addItems and addItem append to it,
 * and the loading marker is added and removed by identity; each change tells the list view to
 * redraw. getView reuses convertView by type: type 1 is a progress spinner, type 2 an image tile
 * for a ConfigSection that has a brick, and type 0 a text row for everything else.
 */
package flipboard.gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.service.Account;
import flipboard.util.Load;

/**
 * Rows of a content drawer list: drawer items (folders, sections, list entries), the account of
 * a service shown above its folder, and a loading row while the next page is fetched.
 */
public class ContentDrawerListItemAdapter extends BaseAdapter {

    /**
     * A private sentinel compared by identity, so no real row can be taken for the loading row.
     */
    private static final Object LOADING = new Object();

    private final FlipboardActivity activity;
    /**
     * Typed as Object because account rows and the loading sentinel share the list with drawer
     * items.
     */
    private final List<Object> items = new ArrayList<>();

    public ContentDrawerListItemAdapter(FlipboardActivity activity) {
        this.activity = activity;
    }

    public void setItems(List<? extends ContentDrawerListItem> newItems) {
        // Clearing also drops a loading marker that was present.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void addItems(List<? extends ContentDrawerListItem> newItems) {
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /** A drawer item or an account row. */
    public void addItem(Object item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addLoadingItem() {
        // Prevents a second spinner row when a load is requested while one is already showing.
        if (!items.contains(LOADING)) {
            items.add(LOADING);
            notifyDataSetChanged();
        }
    }

    public void removeLoadingItem() {
        // remove returns false when no marker is present, and the list is then not refreshed.
        if (items.remove(LOADING)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay with an item across setItems.
        return position;
    }

    /** Only drawer items can be clicked; the account and loading rows cannot. */
    @Override
    public boolean isEnabled(int position) {
        return items.get(position) instanceof ContentDrawerListItem;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because some rows are not clickable; the list then asks isEnabled row by row.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType returns (0, 1, 2) so recycled views come
        // back of the right kind.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // A ConfigSection without a brick falls through to type 0 and is drawn as a text row.
        return item == LOADING ? 1 : item instanceof ConfigSection && ((ConfigSection) item).brick != null ? 2 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item == LOADING) {
            // A recycled type-1 view is already a ProgressBar and is reused as it is.
            return convertView != null ? convertView : new ProgressBar(activity);
        }
        if (getItemViewType(position) == 2) {
            // A brick: the section's tile, opened by the activity's onBrickClicked with the item as tag.
            ImageView brick = convertView != null ? (ImageView) convertView : (ImageView) LayoutInflater.from(activity).inflate(R.layout.content_drawer_brick, parent, false);
            // The tag is set on every bind because a recycled tile still carries its previous
            // item.
            brick.setTag(item);
            Load.with(activity).load(((ConfigSection) item).brick.getImageURL()).into(brick);
            return brick;
        }
        // The cast holds because every type-0 view this adapter creates is a TextView.
        TextView row = convertView != null ? (TextView) convertView : new FLTextView(activity);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.spacing_medium);
        row.setPadding(padding, padding, padding, padding);
        if (item instanceof ContentDrawerListItem) {
            ContentDrawerListItem cdi = (ContentDrawerListItem) item;
            String description = cdi.getDescription();
            // Name and description go on two lines, e.g. "Tech\nLatest news"; without a
            // description only the name is shown.
            row.setText(description == null ? cdi.getName() : cdi.getName() + "\n" + description);
            row.setEnabled(!cdi.isDisabled());
        } else if (item instanceof Account) {
            row.setText(((Account) item).getName());
        }
        return row;
    }
}
