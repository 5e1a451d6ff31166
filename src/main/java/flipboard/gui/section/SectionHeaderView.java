package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.Section;

/**
 * The header of a section page: the toolbar, and under it the cover line of a topic, a profile
 * or a franchise page when the page has one.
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

    public void setProfileCover(Section section) {
        showCoverLine(section.getTitle());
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
