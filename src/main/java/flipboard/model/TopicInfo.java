/*
 * Topic entries read from JSON; isTopic checks the feed type rather than the remote id or service.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * A topic offered in the board creator.
 */
public class TopicInfo extends JsonSerializable {
    public String remoteid;
    public String title;
    public String service;
    public String feedType;
    public String customizationType;

    public boolean isTopic() {
        // Constant first, so a null feedType gives false.
        return "topic".equals(feedType);
    }
}
