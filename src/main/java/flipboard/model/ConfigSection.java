package flipboard.model;

import java.util.List;

import flipboard.json.JsonSerializable;

/**
 * A configured section (a drawer entry or a spotlight card) with its brick image.
 */
public class ConfigSection extends JsonSerializable implements ContentDrawerListItem {

    /** The tile of a section: its image and what is written over it. */
    public static class Brick {
        public String imageURL;
        public boolean showAuthor;
        public boolean showTitle;

        public String getImageURL() {
            return imageURL;
        }
    }

    public Object remoteid;
    public String title;
    public String subhead;
    public String description;
    public String service;
    public boolean disabled;
    public Brick brick;

    public String getTitle() {
        return title;
    }

    @Override
    public int getItemType() {
        return 4;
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
