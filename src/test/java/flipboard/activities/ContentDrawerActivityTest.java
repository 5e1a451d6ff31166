/*
 * Tests the content drawer, the browsing lists of folders, feeds and tiles: openDrawer starts it
 * from a TOC screen with startDrawer and builds the phone variant from the recorded intent. shown
 * returns the list currently on the flipper, where each opened folder pushes a new view, rowOf
 * finds a row by name, and click turns an adapter position into a list position. setUp clears the
 * saved drawer bundle and logs out, and tearDown logs out again.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import flipboard.gui.board.HomeTestSupport;
import flipboard.ServerTest;
import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLViewFlipper;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.service.FlipboardManager;

public class ContentDrawerActivityTest extends ServerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FlipboardManager.logOutUser();
        // A new drawer takes a kept bundle if one exists, so clearing it stops state from a
        // previous test being restored.
        FlipboardManager.setSavedDrawerBundle(null);
    }

    @After
    public void tearDown() {
        FlipboardManager.logOutUser();
    }

    /** The drawer as ContentDrawerActivity.startDrawer opens it from another screen. */
    private ActivityController<ContentDrawerPhoneActivity> openDrawer() {
        TOCActivity from = Robolectric.buildActivity(TOCActivity.class).setup().get();
        ContentDrawerActivity.startDrawer(from, "home");
        Intent intent = shadowOf(app).getNextStartedActivity();
        // In this configuration startDrawer must pick the phone variant.
        assertEquals(ContentDrawerPhoneActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ContentDrawerPhoneActivity> controller = Robolectric.buildActivity(ContentDrawerPhoneActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ContentDrawerView shown(ContentDrawerActivity drawer) {
        FLViewFlipper flipper = (FLViewFlipper) drawer.findViewById(R.id.content_drawer_view_flipper);
        return (ContentDrawerView) flipper.getCurrentView();
    }

    private static int rowOf(ContentDrawerView view, String title) {
        for (int i = 0; i < view.adapter.getCount(); i++) {
            Object row = view.adapter.getItem(i);
            if (row instanceof ContentDrawerListItem && title.equals(((ContentDrawerListItem) row).getName())) {
                return i;
            }
        }
        // -1 when no row has the name; callers use it in await conditions such as >= 0.
        return -1;
    }

    private static void click(ContentDrawerView view, int position) {
        ListView list = view.listView;
        // ListView positions count header views but adapter positions do not; with one header,
        // adapter row 3 is list position 4.
        position += list.getHeaderViewsCount();
        list.performItemClick(list, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void foldersOpenAndFeedsOpenTheirSection() throws Exception {
        final ContentDrawerActivity drawer = openDrawer().get();
        // The root list loads asynchronously from the server.
        HomeTestSupport.INSTANCE.await(() -> rowOf(shown(drawer), "News") >= 0);

        // a folder pushes its own list, loaded from the server
        final ContentDrawerView root = shown(drawer);
        click(root, rowOf(root, "News"));
        // shown differing from root proves a new list was pushed, not the root reloaded.
        HomeTestSupport.INSTANCE.await(() -> shown(drawer) != root && rowOf(shown(drawer), "Harbor News") >= 0);

        // a feed opens its section and becomes one of the user's sections
        click(shown(drawer), rowOf(shown(drawer), "Harbor News"));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // Opening a feed also adds its section to the user's sections.
        assertNotNull(FlipboardManager.instance.getUser().getSectionById("feed/harbor-news"));
    }

    @Test
    public void aListLoadsItsNextPageAtTheEndAndStopsAtTheLast() throws Exception {
        ContentDrawerActivity drawer = openDrawer().get();
        // A standalone category view, not attached to the drawer, so the test controls its paging
        // state.
        final ContentDrawerView view = (ContentDrawerView) View.inflate(drawer, R.layout.content_drawer_category_view, null);
        view.setServiceId("flipboard");
        // One placeholder row gives the list an end to scroll to.
        view.adapter.addItems(Collections.singletonList(new SectionListItem()));
        // the server's key for the "flipboard" service's list from its third entry on
        view.setPageKey("flipboard#2");
        // First visible 0, one visible, one in total: the last row is visible, which starts
        // loading the page for pageKey.
        view.onScroll(view.listView, 0, 1, 1);
        HomeTestSupport.INSTANCE.await(() -> rowOf(view, "News") >= 0);
        // Three rows in all once the page is in.
        assertEquals(3, view.adapter.getCount());
        // A null page key marks the last page.
        assertNull(view.pageKey);
        // Scrolling to the end again with no key loads nothing, so the count stays at 3.
        view.onScroll(view.listView, 0, 3, 3);
        assertEquals(3, view.adapter.getCount());
    }

    @Test
    public void theConfigsBrickTileOpensItsSection() {
        ContentDrawerActivity drawer = openDrawer().get();
        ContentDrawerView root = shown(drawer);
        // getView builds the tile for the Travel row; its tag holds the list item it stands for.
        View tile = root.adapter.getView(rowOf(root, "Travel"), null, root.listView);
        assertEquals("Travel", ((ContentDrawerListItem) tile.getTag()).getName());
        tile.performClick();
        // Sections opened from a tile report "contentGuide" as where the user came from.
        assertEquals("contentGuide", shadowOf(app).getNextStartedActivity().getStringExtra("flipboard_nav_from"));
        assertNotNull(FlipboardManager.instance.getUser().getSectionById("topic/travel"));
    }

    @Test
    public void theSpotlightCardOpensItsSection() {
        ContentDrawerView root = shown(openDrawer().get());
        // Position 0 of the list is the spotlight pager; instantiateItem builds its first card.
        ViewPager spotlight = (ViewPager) root.listView.getAdapter().getView(0, null, root.listView);
        View card = (View) spotlight.getAdapter().instantiateItem(spotlight, 0);
        card.findViewById(R.id.carousel_card_image_view).performClick();
        assertEquals("spotlight", shadowOf(app).getNextStartedActivity().getStringExtra("flipboard_nav_from"));
        assertNotNull(FlipboardManager.instance.getUser().getSectionById("topic/science"));
    }

    @Test
    public void theDrawerStateCarriesOverToTheNextDrawer() {
        ActivityController<ContentDrawerPhoneActivity> first = openDrawer();
        // Pausing and stopping keeps the drawer's state in FlipboardManager.
        first.pause().stop();
        assertNotNull(FlipboardManager.getSavedDrawerBundle());
        first.destroy();

        // a new drawer without saved state of its own takes the kept one, once
        openDrawer();
        // The second drawer took the kept bundle and cleared it, so it is used only once.
        assertNull(FlipboardManager.getSavedDrawerBundle());
    }
}
