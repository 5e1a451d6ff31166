package flipboard.model;

import java.util.List;

import flipboard.json.JsonSerializable;

/**
 * An entry of a service's section list in the content drawer: a feed, or a folder with its own
 * pages (pageKey).
 */
public class SectionListItem extends JsonSerializable implements ContentDrawerListItem {
    public Object remoteid;
    public String title;
    public String description;
    public String imageURL;
    public String service;
    public String type;
    public String pageKey;

    @Override
    public int getItemType() {
        return 8;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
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
