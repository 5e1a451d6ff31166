package flipboard.model;

import android.content.Context;

import flipboard.json.JsonSerializable;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;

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
    /** The key of a {@link Section.MagazineVisibility}: "public" or "private". */
    private String magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;

    /** Opens the magazine's section. */
    public void launchInDetail(Context context, String navFrom) {
        context.startActivity(ActivityUtil.getSectionIntent(context, remoteid, navFrom));
    }

    public boolean isMagazineVisible() {
        return !Section.MagazineVisibility.privateMagazine.key.equals(magazineVisibility);
    }

    public Section.MagazineVisibility getMagazineVisibility() {
        return isMagazineVisible() ? Section.MagazineVisibility.publicMagazine : Section.MagazineVisibility.privateMagazine;
    }

    public void setMagazineVisibility(Section.MagazineVisibility visibility) {
        magazineVisibility = visibility.key;
    }
}
