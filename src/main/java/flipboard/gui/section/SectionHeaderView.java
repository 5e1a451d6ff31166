package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.ProfileCoverView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;

/**
 * The header of a section page: the toolbar, and under it the cover line of a topic, a profile
 * or a franchise page when the page has one (a profile's also its cover).
 */
public class SectionHeaderView extends LinearLayout {
    private FLToolbar toolbar;
    private final TextView coverLine;

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        coverLine = new TextView(context);
        coverLine.setVisibility(GONE);
        addView(coverLine, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    /** Puts the toolbar at the top of the header, in place of the one there. */
    public void setToolbar(FLToolbar toolbar) {
        if (this.toolbar == toolbar && toolbar.getParent() == this) {
            return;
        }
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }
        this.toolbar = toolbar;
        if (toolbar.getParent() instanceof ViewGroup) {
            ((ViewGroup) toolbar.getParent()).removeView(toolbar);
        }
        addView(toolbar, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setTopicCover(Section section) {
        showCoverLine(section.getTitle());
    }

    /**
     * Names the profile, and under it shows its cover: the first item of its profile group, or
     * the zero state of a private profile.
     */
    public void setProfileCover(Section section) {
        showCoverLine(section.getTitle());
        FeedItem coverItem = null;
        if (section.sidebarGroups != null) {
            for (SidebarGroup group : section.sidebarGroups) {
                if (section.isProfileGroup(group) && group.hasItems()) {
                    coverItem = group.items.get(0);
                    break;
                }
            }
        }
        ProfileCoverView cover = new ProfileCoverView(getContext());
        cover.setStates(coverItem == null);
        if (coverItem == null) {
            cover.setZeroState(null, getContext().getString(R.string.profile_private), null);
        } else {
            cover.setCover(coverItem);
        }
        addView(cover, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.profile_cover_height)));
    }

    /** Names the franchise the page belongs to and where the page stands in it. */
    public void setFranchise(Section section, GroupFranchiseMeta meta) {
        if (meta == null) {
            return;
        }
        String title = meta.title;
        if (meta.totalPagesInFranchise > 1) {
            title = title + " " + (meta.pageInFranchise + 1) + "/" + meta.totalPagesInFranchise;
        }
        showCoverLine(title);
    }

    private void showCoverLine(CharSequence text) {
        coverLine.setText(text);
        coverLine.setVisibility(text == null ? GONE : VISIBLE);
    }
}
