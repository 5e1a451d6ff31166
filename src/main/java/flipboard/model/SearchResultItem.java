/*
 * Holds one search result row from JSON: its remote id, title, image, description, service and
 * feed type.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * One search result row.
 */
public class SearchResultItem extends JsonSerializable {

    /**
     * Feed type names as constants; feedType is a plain String, so this class itself never limits
     * it to these four.
     */
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_SOURCE = "source";

    public String remoteid;
    public String title;
    public String imageURL;
    public String description;
    public String service;
    /** One of the FEED_TYPE_ values. */
    public String feedType;
}
