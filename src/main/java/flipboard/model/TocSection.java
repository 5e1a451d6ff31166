package flipboard.model;

import java.util.List;

import flipboard.json.JsonSerializable;

/**
 * The table-of-contents entry of a section: remote id, title, service, board id and version,
 * subsections.
 */
public class TocSection extends JsonSerializable {

    public String remoteid;
    public String title;
    public String description;
    public String service;
    /** "topic", "magazine", "profile", "board", "feed" or "cover". */
    public String feedType;
    public String imageUrl;
    public String userid;
    public boolean _private;
    public String boardId;
    public int version;
    public String magazineTarget;
    public List<TocSection> subsections;

    public String getRemoteid() {
        return remoteid;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** The owner's user id, or null. */
    public String getUserid() {
        return userid;
    }

    public boolean get_private() {
        return _private;
    }
}
