package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.service.Section;

/**
 * A link from an item to a section: a topic, author, magazine or source.
 */
public class FeedSectionLink extends JsonSerializable {

    public String remoteid;
    public String title;
    /** "topic", "author", "magazine" or "source". */
    public String type;
    public String magazineTarget;
    public String sourceURL;

    public FeedSectionLink() {
    }

    /** A link to the section, of the given type. */
    public FeedSectionLink(Section section, String type) {
        this.remoteid = section.meta.remoteid;
        this.title = section.meta.title;
        this.magazineTarget = section.meta.magazineTarget;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FeedSectionLink) || remoteid == null) {
            return false;
        }
        return remoteid.equals(((FeedSectionLink) o).remoteid);
    }

    @Override
    public int hashCode() {
        return remoteid != null ? remoteid.hashCode() : System.identityHashCode(this);
    }
}
