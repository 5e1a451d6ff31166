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
    /** Layout and behaviour switches the server sets on a section (see Section.hasFlag). */
    public List<String> flags;
    /** Items are shown with their rank. */
    public boolean numbered;
    /** The publisher behind the section, for partner layouts and usage. */
    public String partnerId;
    /** How much room its items get on a page: "low" or "high" (Section.PROMINENCE_STYLE_*), else by item. */
    public String prominenceStyle;
    /** The topic an item of this section was filed under, offered when reporting it off topic. */
    public String rootTopic;
    public FeedSectionLink profileSectionLink;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image topicImage;
    public String ecommerceCheckoutURL;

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

    public boolean getNumbered() {
        return numbered;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public FeedSectionLink getProfileSectionLink() {
        return profileSectionLink;
    }

    /** The title logo on light headers. */
    public Image getMastheadLogoLight() {
        return mastheadLogoLight;
    }

    /** The title logo on dark headers. */
    public Image getMastheadLogoDark() {
        return mastheadLogoDark;
    }

    public Image getTopicImage() {
        return topicImage;
    }

    /** Where the shop of a section takes the cart; null when it sells nothing. */
    public String getEcommerceCheckoutURL() {
        return ecommerceCheckoutURL;
    }
}
