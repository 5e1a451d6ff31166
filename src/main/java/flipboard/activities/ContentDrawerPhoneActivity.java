package flipboard.activities;

import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.model.SectionListResult;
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
        if (viewFlipper.getChildCount() > 0) {
            return;
        }
        final ContentDrawerView root = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_category_view, null);
        root.setTitle(getString(R.string.content_guide_title), null);
        root.setServiceId("flipboard");
        root.listView.setOnItemClickListener(this);
        viewFlipper.addView(root);
        FlipboardManager.instance.getFlap().loadSectionList(FlipboardManager.instance.getUser(), FlipboardManager.getConfigService("flipboard"), null,
                new Flap.SectionListObserver() {
                    @Override
                    public void notifySuccess(Object o) {
                        final SectionListResult result = (SectionListResult) o;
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
                        root.showEmptyMessage();
                    }
                });
    }
}
