package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * Server hints for showing an item or a group of items.
 */
public class FeedItemRenderHints extends JsonSerializable {

    public String subtitle;
    public String preferredLayoutStyle;
    /** For video items: play muted when played automatically. */
    public Boolean autoplayWithoutSound;
}
