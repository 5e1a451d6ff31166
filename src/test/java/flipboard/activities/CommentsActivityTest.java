/*
 * Tests the comments screen for one item of a Technology topic section loaded from the test
 * server: posting and replying while signed in, the sign-up prompt for anonymous users, the item
 * preview, and keeping a draft when the sheet closes. setUp logs out, clears the comment cache,
 * adds and refreshes the section, then waits until item "t1" arrives and can be replied to. The
 * helpers log in as a known account, open the activity from an intent, look for a comment row by
 * its ending text and find a dialog button by its label. tearDown logs out again.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import flipboard.gui.board.HomeTestSupport;
import flipboard.ServerTest;
import flipboard.app.R;
import flipboard.gui.CommentsView;
import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class CommentsActivityTest extends ServerTest {
    private Application app;
    private Section section;
    private FeedItem item;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FlipboardManager.logOutUser();
        // Clearing the cache keeps a draft from an earlier test out of this one;
        // closingTheSheetKeepsTheDraftForTheItem then relies on the cache being filled again.
        CommentsView.setCommentCache(null);
        section = new Section("topic/technology", "topic", "Technology", "flipboard", null, false);
        FlipboardManager.instance.getUser().addSection(section);
        Section.refresh(section, false);
        // refresh loads asynchronously, so the item is polled for instead of read at once.
        HomeTestSupport.INSTANCE.await(() -> section.findItemById("t1") != null);
        item = section.findItemById("t1");
        // Every test needs replies allowed on this item; failing here points at the data rather
        // than the screen.
        assertTrue(item.getCanReply());
    }

    private static void logIn() {
        // toBlocking().first() waits for the log-in answer before the session is stored.
        FlapClient.LoginResponse login = FlapClient.getClient().login("ada@example.test", "lovelace").toBlocking().first();
        FlipboardManager.instance.loginUser(login.userid, login.token, login.result);
    }

    @After
    public void tearDown() {
        FlipboardManager.logOutUser();
    }

    private CommentsActivity open(Intent intent) {
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean listed(CommentsActivity activity, String text) {
        // Matches with endsWith on each row's string form, so text before the comment in that form
        // does not matter; an empty list gives false.
        ListAdapter rows = activity.getCommentsView().list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (String.valueOf(rows.getItem(i)).endsWith(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPostedCommentIsListed() throws Exception {
        logIn();
        final CommentsActivity activity = open(CommentsActivity.newIntent(app, section, item, "test"));
        assertEquals(View.VISIBLE, activity.getInputContainer().getVisibility());
        activity.getInput().setText("Cooler chips, longer batteries");
        // The fab sends the comment; the server's answer arrives later.
        activity.getFab().performClick();
        // the input is reset at once (to the service's share text); the list shows the comment
        // once the server took it
        assertFalse(activity.getInput().getText().toString().contains("Cooler chips"));
        HomeTestSupport.INSTANCE.await(() -> listed(activity, "Cooler chips, longer batteries"));

        // tapping a comment starts a reply that mentions its author
        ListView list = activity.getCommentsView().list;
        // The test takes the last row as the comment just posted.
        int row = list.getAdapter().getCount() - 1;
        // performItemClick is given the list itself as the clicked view, which is enough for the
        // item click listener.
        list.performItemClick(list, row, list.getItemIdAtPosition(row));
        // The reply starts with the author's name and a trailing space, ready for the reply text.
        assertEquals("@ada ", activity.getInput().getText().toString());
        activity.getInput().append("and cooler rooms");
        // The mention is kept as the bare name, without the "@".
        assertEquals("ada", activity.getInput().getMentions().get(0));
        activity.getFab().performClick();
        HomeTestSupport.INSTANCE.await(() -> listed(activity, "@ada and cooler rooms"));
    }

    @Test
    public void anAnonymousUserIsAskedToSignUpInstead() {
        CommentsActivity activity = open(CommentsActivity.newIntent(app, section, item, "test"));
        activity.getInput().setText("First!");
        activity.getFab().performClick();
        // Idling lets the sign-up sheet show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the sign-up sheet (AnonymousUserHelper): "not now" leaves things as they are
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        button(sheet, R.string.account_prompt_not_now).performClick();
        // Null means "not now" started no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Sending again while anonymous brings the prompt back.
        activity.getFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        button(ShadowDialog.getLatestDialog(), R.string.sign_up_button_label).performClick();
        Intent signUp = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), signUp.getComponent().getClassName());
        // Default true, so the extra must be present and false: sign-up, not log-in.
        assertFalse(signUp.getBooleanExtra("extra_is_login", true));
        assertEquals("social_card_view", signUp.getStringExtra("extra_nav_from"));
    }

    private Button button(Dialog dialog, int label) {
        // Searches the touchable views of the dialog's window for a Button whose text equals the
        // label; an AssertionError fails the test with the missing label named.
        for (View view : dialog.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(app.getString(label))) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + app.getString(label));
    }

    @Test
    public void thePreviewShowsTheItem() {
        // The show_preview extra turns on the item preview above the comments.
        Intent intent = CommentsActivity.newIntent(app, section, item, "test").putExtra("show_preview", true);
        CommentsActivity activity = open(intent);
        CommentsView.Preview preview = activity.getCommentsView().preview;
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(item.getTitle(), preview.titleView.getText().toString());
        // the preview opens the item in full, in this section
        preview.performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the section id and the item id under these keys.
        assertEquals("topic/technology", detail.getStringExtra("sid"));
        assertEquals("t1", detail.getStringExtra("item_id_string"));
    }

    @Test
    public void closingTheSheetKeepsTheDraftForTheItem() {
        CommentsActivity activity = open(CommentsActivity.newIntent(app, section, item, "test"));
        activity.getInput().setText("Half a thought");
        ((BottomSheetLayout) activity.findViewById(R.id.bottom_sheet_layout)).dismissSheet();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Reopening the same item fills the input from the cached draft.
        CommentsActivity reopened = open(CommentsActivity.newIntent(app, section, item, "test"));
        assertNotNull(CommentsView.getCommentCache());
        assertEquals("Half a thought", reopened.getInput().getText().toString());
    }
}
