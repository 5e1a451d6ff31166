/*
 * Builds the phone content guide's root list and fills it from the server. onCreate sets the
 * layout and binds the views, then calls setupDrawer before restoring the saved drawer state, so
 * the root list is already in the flipper when state is restored. setupDrawer makes the root list
 * with up to three parts in order: a spotlight pager header when the config has spotlight entries,
 * the config's bricks, and then the service's section list, which loads asynchronously.
 */
package flipboard.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import flipboard.app.R;
import flipboard.gui.CarouselCardPagerAdapter;
import flipboard.gui.ContentDrawerView;
import flipboard.model.ConfigSetting;
import flipboard.model.SectionListResult;
import flipboard.service.ConfigManagerKt;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

/**
 * The content drawer (content guide) on phones: the first list is the app's own service's section
 * list, paged from the server; folders open further lists on top of it.
 */
public class ContentDrawerPhoneActivity extends ContentDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_drawer_activity);
        bindViews();
        setupDrawer();
        restoreDrawerState(savedInstanceState);
    }

    @Override
    public void setupDrawer() {
        // Only the first call builds the root; once the flipper has a child, later calls leave it
        // as it is.
        if (viewFlipper.getChildCount() > 0) {
            return;
        }
        final ContentDrawerView root = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_category_view, null);
        root.setTitle(getString(R.string.content_guide_title), null);
        root.setServiceId("flipboard");
        // Taps on the root list's items go to this activity's item-click handler.
        root.listView.setOnItemClickListener(this);
        ConfigSetting config = ConfigManagerKt.getConfigSetting();
        // A missing config, a null spotlight list or an empty one all skip the header.
        if (config != null && config.ContentGuideSpotlight != null && !config.ContentGuideSpotlight.isEmpty()) {
            ViewPager spotlight = new ViewPager(this);
            spotlight.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.spotlight_height)));
            spotlight.setAdapter(new CarouselCardPagerAdapter(this, config.ContentGuideSpotlight));
            root.listView.addHeaderView(spotlight);
        }
        // The config's brick sections come first, as tiles, then the service's list.
        if (config != null) {
            root.adapter.addItems(config.ContentGuideBricks);
        }
        viewFlipper.addView(root);
        FlipboardManager.instance.getFlap().loadSectionList(FlipboardManager.instance.getUser(), FlipboardManager.getConfigService("flipboard"), null,
                new Flap.SectionListObserver() {
                    @Override
                    public void notifySuccess(Object o) {
                        final SectionListResult result = (SectionListResult) o;
                        // The result is applied on the main thread because it changes views;
                        // nextPageURL is kept as the key of the next page.
                        FlipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                root.setItems(result.getItems());
                                root.setPageKey(result.nextPageURL);
                            }
                        });
                    }

                    @Override
                    public void notifyFailure(String message) {
                        // On failure the list shows its empty message in place of items.
                        root.showEmptyMessage();
                    }
                });
    }
}
