package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;

/**
 * Describes one page of a franchise (a group item shown over several pages): the group item, its
 * title, the section it links to and where the page stands among the franchise's pages.
 */
public class GroupFranchiseMeta {
    public final FeedItem groupItem;
    public String title;
    public String footerTitle;
    public String remoteId;
    public int pageInFranchise;
    public int totalPagesInFranchise;

    public GroupFranchiseMeta(FeedItem groupItem) {
        this.groupItem = groupItem;
    }

    /** Reads what Group.writeToParcel wrote; the group item comes back by id only. */
    public static GroupFranchiseMeta fromBundle(Bundle b) {
        FeedItem item = new FeedItem();
        item.setId(b.getString("franchiseGroupItemId"));
        GroupFranchiseMeta meta = new GroupFranchiseMeta(item);
        meta.title = b.getString("title");
        meta.footerTitle = b.getString("footerTitle");
        meta.remoteId = b.getString("remoteid");
        meta.pageInFranchise = b.getInt("pageInFranchise");
        meta.totalPagesInFranchise = b.getInt("totalPagesInFranchise");
        return meta;
    }
}
