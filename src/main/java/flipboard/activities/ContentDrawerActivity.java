/*
 * Base for content-guide drawer screens that stack ContentDrawerView pages in an FLViewFlipper.
 * onItemClick routes each click: disabled items start a service login, items with children push a
 * category page through addCategoryView, and section items open through openSection. Folder items
 * with a page key push an empty page that fills when Flap returns the section list. Drawer state
 * is saved into FlipboardManager on each stop, and restoreDrawerState applies it once on a fresh
 * create when the shared created flag, which bindViews sets, is true. startDrawer picks the phone
 * or tablet subclass.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import flipboard.app.FlipboardApplicationHelper;
import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLSearchView;
import flipboard.gui.FLToast;
import flipboard.gui.FLViewFlipper;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

import java.util.List;

public abstract class ContentDrawerActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    public static Log log = Log.getLog("contentdrawer");
    protected FLViewFlipper viewFlipper;

    protected final void bindViews() {
        this.viewFlipper = (FLViewFlipper) findViewById(R.id.content_drawer_view_flipper);
        // The flag lives in FlipboardManager's shared drawer state, so it stays set for later
        // drawer activities.
        FlipboardManager.getContentDrawerState().created = true;
    }

    public abstract void setupDrawer();

    protected final void restoreDrawerState(Bundle savedInstanceState) {
        // Runs only when the system gave no saved state and a drawer was created before. The
        // bundle from onStop is applied once, then cleared together with the saved items.
        if (savedInstanceState == null && FlipboardManager.getContentDrawerState().created) {
            if (FlipboardManager.getSavedDrawerBundle() != null) {
                onRestoreInstanceState(FlipboardManager.getSavedDrawerBundle());
                FlipboardManager.setSavedDrawerBundle(null);
                FlipboardManager.setSavedDrawerItems(null);
            }
        }
    }

    public void onBrickClicked(View view) {
        Section section = null;
        ContentDrawerListItem cdi = (ContentDrawerListItem) view.getTag();
        // Types 8 and 4 carry a remoteid. The user's existing Section is preferred so its state is
        // reused; otherwise a new one is built from the item.
        if (cdi.getItemType() == 8) {
            SectionListItem item = (SectionListItem) cdi;
            section = FlipboardManager.instance.getUser().getSectionById(item.remoteid.toString());
        } else if (cdi.getItemType() == 4) {
            ConfigSection configSection = (ConfigSection) cdi;
            section = FlipboardManager.instance.getUser().getSectionById(configSection.remoteid.toString());
        }
        if (section == null) {
            section = Section.fromListItem((ContentDrawerListItem) view.getTag());
        }
        openSection(section, "contentGuide");
    }

    @Override
    protected void onStop() {
        // Saving into a shared bundle on every stop lets the next drawer activity start where this
        // one left off.
        Bundle stateBundle = new Bundle();
        onSaveInstanceState(stateBundle);
        FlipboardManager.setSavedDrawerBundle(stateBundle);
        super.onStop();
    }

    public final void openSection(final Section section, String navFrom) {
        // When offline, an error toast is shown and nothing opens, so the section is not added
        // either.
        if (!NetworkManager.isConnected()) {
            FLToast.showError(this, getString(R.string.network_offline));
            return;
        }
        Intent intent = ActivityUtil.getSectionIntent(this, section.meta.getRemoteid(), navFrom);
        // On tablets the drawer is set up again, and the extra tells the section activity to
        // finish other section activities.
        if (FlipboardApplicationHelper.INSTANCE.isTablet()) {
            setupDrawer();
            intent.putExtra("should_finish_other_section_activites", true);
        }
        // The section is added only when the user lacks it, so repeated opens don't duplicate it.
        if (flipboardManager.getUser().getSectionById(section.meta.getRemoteid()) == null) {
            flipboardManager.getUser().addSection(section);
        }
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ContentDrawerListItem cdi = (ContentDrawerListItem) adapterView.getAdapter().getItem(position);
        // A disabled item with a service starts its login; one without a service does nothing.
        if (cdi.isDisabled()) {
            if (cdi.getService() != null) {
                FlipboardManager.instance.startServiceLogin((Activity) this, cdi.getService(), true, null);
            }
        } else if (cdi.getChildren() != null) {
            addCategoryView(cdi, true);
        } else {
            switch (cdi.getItemType()) {
                case 4:
                    openSection(Section.fromListItem(cdi), "contentGuide");
                    break;
                case 8:
                    SectionListItem item = (SectionListItem) cdi;
                    // Type "feed" opens as a section and "folder" with a page key loads a page;
                    // any other type only reaches the break.
                    if (item.type.equals("feed")) {
                        openSection(Section.fromListItem(cdi), "contentGuide");
                        break;
                    } else if (item.type.equals("folder") && item.pageKey != null) {
                        final ConfigService service = FlipboardManager.getConfigService(item.service);
                        // The page is pushed before loading so it shows at once; the callbacks
                        // either fill it or show the empty message.
                        final ContentDrawerView contentView = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_category_view, null);
                        contentView.setServiceId(item.service);
                        contentView.listView.setOnItemClickListener(this);
                        this.viewFlipper.pushView(contentView);
                        FlipboardManager.instance.getFlap().loadSectionList(FlipboardManager.instance.getUser(), service, item.pageKey, new Flap.SectionListObserver() {
                            @Override
                            public final void notifySuccess(Object result) {
                                SectionListResult sectionList = (SectionListResult) result;
                                List<ContentDrawerListItem> items = sectionList.getItems();
                                if (items != null && !items.isEmpty()) {
                                    // For the flipboard service, the user's flipboard account is
                                    // added as the first row ahead of the items.
                                    if (service.id.equals("flipboard")) {
                                        showItems(items, sectionList.pageKey, FlipboardManager.instance.getUser().getAccount("flipboard"));
                                    } else {
                                        showItems(items, sectionList.pageKey, null);
                                    }
                                } else {
                                    contentView.showEmptyMessage();
                                }
                            }

                            @Override
                            public final void notifyFailure(String message) {
                                contentView.showEmptyMessage();
                            }

                            private void showItems(final List<ContentDrawerListItem> items, final String pageKey, final Account account) {
                                // Adapter changes are posted with runOnMainThread, so they happen
                                // on the main thread whatever thread delivers the result.
                                FlipboardManager.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (account != null) {
                                            contentView.adapter.addItem(account);
                                        }
                                        contentView.setPageKey(pageKey);
                                        for (ContentDrawerListItem item : items) {
                                            contentView.adapter.addItem(item);
                                        }
                                    }
                                });
                            }
                        });
                    }
                    break;
                case 9:
                    ((FLSearchView.CollapsedItemList) cdi).expand();
                    break;
            }
        }
    }

    protected final ContentDrawerView addCategoryView(ContentDrawerListItem cdi, boolean animated) {
        String categoryTitle = null;
        ContentDrawerView categoryDrawerView = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_category_view, null);
        // Type 3 folders may carry a categoryTitle that overrides the item name in the header.
        if (cdi.getItemType() == 3) {
            categoryTitle = ((ConfigFolder) cdi).categoryTitle;
        }
        categoryDrawerView.setTitle(categoryTitle == null ? cdi.getName() : categoryTitle, cdi.getDescription());
        categoryDrawerView.setServiceId(cdi.getService());
        categoryDrawerView.adapter.setItems(cdi.getChildren());
        categoryDrawerView.listView.setOnItemClickListener(this);
        // The "_favorites_" group gets a null empty message.
        if (cdi.getItemType() == 3 && ((ConfigFolder) cdi).isGroup("_favorites_")) {
            categoryDrawerView.setEmptyMessage(null);
        }
        // When animated, the page is pushed; otherwise it is added and shown directly without a
        // transition.
        if (animated) {
            this.viewFlipper.pushView(categoryDrawerView);
        } else {
            this.viewFlipper.addView(categoryDrawerView);
            this.viewFlipper.setDisplayedChild(this.viewFlipper.indexOfChild(categoryDrawerView));
        }
        return categoryDrawerView;
    }

    public static void startDrawer(Activity activity, String selectionPath) {
        Class<?> cls = FlipboardApplicationHelper.INSTANCE.isTablet() ? ContentDrawerTabletActivity.class : ContentDrawerPhoneActivity.class;
        Intent intent = new Intent(activity, cls);
        intent.putExtra("selection_path", selectionPath);
        // The "profile" path also asks the drawer to open at the favorites category.
        if (selectionPath.equals("profile")) {
            intent.putExtra("extra_open_to_category", "content_drawer_category_favorites");
        }
        activity.startActivity(intent);
        // Only tablets get the fade_out transition.
        if (FlipboardApplicationHelper.INSTANCE.isTablet()) {
            activity.overridePendingTransition(R.anim.fade_out, 0);
        }
    }

    @Override
    public String getPageId() {
        return "content_guide";
    }
}
