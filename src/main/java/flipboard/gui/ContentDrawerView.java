/*
 * Shows drawer items in a list through a ContentDrawerListItemAdapter, with an empty-state message
 * and a busy view. More items load when the list is scrolled to the end. Paging turns on when
 * setPageKey gets a key while a service id is set. onScroll then clears pageKey at the list's end,
 * adds a loading row and asks Flap for the next page of the service's section list. The result is
 * applied on the main thread: it appends items, drops the loading row and stores the next key.
 * Touches are always consumed.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

import java.util.List;

public class ContentDrawerView extends RelativeLayout implements AbsListView.OnScrollListener {

    FLBusyView busyView;
    public ListView listView;
    public ContentDrawerListItemAdapter adapter;
    TextView emptyMessageView;
    private FLToolbar toolbar;

    public String title;
    public String subtitle;

    /**
     * Read only by setEmptyMessage: the busy view is shown only while this is true and the adapter
     * has rows.
     */
    public boolean hasContent = true;
    //page information for paging
    public volatile String pageKey;
    /**
     * Paging needs both serviceId and pageKey. setServiceId should come first, since only
     * setPageKey attaches the scroll listener.
     */
    public String serviceId;

    public ContentDrawerView(Context context) {
        super(context);
    }

    public ContentDrawerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = (ListView) findViewById(R.id.static_listview);
        if (listView == null) {
            // v9 layout
            listView = (ListView) findViewById(R.id.v9_static_listview);
        }
        // The list shows the empty layout while the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.empty_message_layout));
        emptyMessageView = (FLTextView) findViewById(R.id.empty_message_text_view);
        busyView = (FLBusyView) findViewById(R.id.empty_message_busy_view);
        // The context must be a FlipboardActivity for this cast.
        adapter = new ContentDrawerListItemAdapter((FlipboardActivity) getContext());
        listView.setAdapter(adapter);


        // some layouts have no toolbar
        toolbar = (FLToolbar) findViewById(R.id.toolbar);
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;

        if (serviceId != null && pageKey != null) {
            listView.setOnScrollListener(ContentDrawerView.this);
        }
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public final void setTitle(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }


    public void setItems(List<ContentDrawerListItem> items) {
        // Items are appended to the adapter, not swapped in.
        adapter.addItems(items);
    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        if (serviceId != null && pageKey != null) {
            // This is true once the last row is in view: with first 10, visible 5 and total 15, 15
            // >= 15 loads the next page. An empty list never triggers a load.
            boolean loadMore = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
            if (loadMore) {
                final String currentPageKey = pageKey;
                // Clearing pageKey blocks further requests while this one runs, since the check
                // above then fails.
                pageKey = null;
                adapter.addLoadingItem();
                FlipboardManager.instance.getFlap().loadSectionList(FlipboardManager.instance.getUser(), FlipboardManager.getConfigService(serviceId), currentPageKey,
                        new Flap.SectionListObserver() {

                            @Override
                            public final void notifySuccess(Object sectionListResult) {
                                final SectionListResult result = (SectionListResult) sectionListResult;
                                FlipboardManager.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        //append the results
                                        adapter.addItems(result.items);
                                        adapter.removeLoadingItem();
                                        adapter.notifyDataSetChanged();
                                        // A null next page ends paging, because onScroll checks
                                        // pageKey.
                                        pageKey = result.nextPageURL;
                                    }
                                });
                            }

                            @Override
                            public final void notifyFailure(String s) {
                                FlipboardManager.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // pageKey stays null here, so scrolling requests nothing
                                        // more until setPageKey gives a new key.
                                        adapter.removeLoadingItem();
                                    }
                                });
                            }
                        });
            }

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    public final void showEmptyMessage() {
        setEmptyMessage(getResources().getString(R.string.empty_firehose_message_tap_to_refresh,
                true, false));
    }

    public final void setEmptyMessage(final String text) {
        // Posted to the main thread, so this may be called from any thread.
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (emptyMessageView != null) {
                    emptyMessageView.setVisibility(VISIBLE);
                    emptyMessageView.setText(text);
                    if (adapter.getCount() > 0 && hasContent) {
                        busyView.setVisibility(VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // RelativeLayout still handles the event, but returning true claims it, so it stops here
        // instead of passing to the parent.
        super.onTouchEvent(event);
        return true;
    }
}
