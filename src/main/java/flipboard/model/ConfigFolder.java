/*
 * Represents a catalogue folder read from JSON. It appears in the content drawer as a row of item
 * type 3, and its sections are its child rows.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.json.JsonSerializable;

/**
 * A folder of the content-drawer catalogue, holding sections.
 */
public class ConfigFolder extends JsonSerializable implements ContentDrawerListItem {

    public String groupid;
    public String title;
    public String categoryTitle;
    public String description;
    public String service;
    public boolean disabled;
    public List<ConfigSection> sections;

    public boolean isGroup(String groupid) {
        // A null argument never matches, even when this folder's own groupid is null.
        return groupid != null && groupid.equals(this.groupid);
    }

    @Override
    public int getItemType() {
        return 3;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // The copy widens the list to the row type, and edits to it leave sections unchanged; a
        // folder without sections gives null.
        return sections != null ? new ArrayList<ContentDrawerListItem>(sections) : null;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
