package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * Server hints for showing a group of items.
 */
public class FeedItemRenderHints extends JsonSerializable {

    public String subtitle;
    public String preferredLayoutStyle;
}
