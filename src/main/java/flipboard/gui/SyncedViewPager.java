package flipboard.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The pager of a carousel.
 */
public class SyncedViewPager extends ViewPager {

    public SyncedViewPager(Context context) {
        super(context);
    }
}
