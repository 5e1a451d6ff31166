package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * A user magazine: title, description, cover, visibility, author and target id.
 */
public class Magazine extends JsonSerializable {

    /** The author of a magazine. */
    public static class Author {
        public String userid;
        public String authorDisplayName;
    }

    public String remoteid;
    public String magazineTarget;
    public String title;
    public String description;
    public String imageURL;
    public Image image;
    public Author author;
    /** "public" or "private". */
    private String magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;

    public boolean isMagazineVisible() {
        return !"private".equals(magazineVisibility);
    }
}
