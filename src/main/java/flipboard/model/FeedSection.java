package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * A reference to a section inside user and service models.
 */
public class FeedSection extends JsonSerializable {

    public String remoteid;
}
