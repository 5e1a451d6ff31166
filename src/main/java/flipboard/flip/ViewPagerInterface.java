package flipboard.flip;

import android.view.View;

/**
 * The pager API the section presenter uses, whatever pager shows the pages.
 */
public interface ViewPagerInterface {
    int getWidth();

    int getHeight();

    void setCurrentItem(int position, boolean animate);

    void setCurrentItem(int position);

    int getCurrentItem();

    View getCurrentView();
}
