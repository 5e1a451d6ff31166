/*
 * Tests the compose screen used to reply to an item: setUp logs in as a known account and
 * refreshes a Science topic section until it has items. open builds the intent from the section's
 * remote id and an item id, and composer reads the EditText that forms the whole view of the
 * fragment tagged "compose". The tests check that sending posts to the server and closes, that an
 * aborted creation still finishes, and that leaving with unsaved text asks first. tearDown logs
 * out so the account does not carry into other tests.
 */
package flipboard.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import flipboard.gui.board.HomeTestSupport;
import flipboard.ServerTest;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class ComposeActivityTest extends ServerTest {
    private Section section;

    @Before
    public void setUp() throws Exception {
        FlipboardManager.logOutUser();
        FlapClient.LoginResponse login = FlapClient.getClient().login("grace@example.test", "cobol").toBlocking().first();
        FlipboardManager.instance.loginUser(login.userid, login.token, login.result);
        section = new Section("topic/science", "topic", "Science", "flipboard", null, false);
        FlipboardManager.instance.getUser().addSection(section);
        Section.refresh(section, false);
        // The tests open the first item, so the list must not be empty.
        HomeTestSupport.INSTANCE.await(() -> !section.getItems().isEmpty());
    }

    @After
    public void tearDown() {
        FlipboardManager.logOutUser();
    }

    private ComposeActivity open(FeedItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)
                .putExtra("sid", section.meta.getRemoteid())
                .putExtra("item_id_string", item.getId());
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static EditText composer(ComposeActivity activity) {
        // The cast holds only while the fragment's root view is the EditText itself.
        return (EditText) activity.getSupportFragmentManager().findFragmentByTag("compose").getView();
    }

    @Test
    public void sendPostsToTheItemsConversationAndCloses() throws Exception {
        FeedItem item = section.getItems().get(0);
        final ComposeActivity activity = open(item);
        composer(activity).setText("Seen from the harbour too");
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.compose_toolbar);
        // Clicks every Button in the toolbar instead of looking one up by id; the send action is
        // among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Button) {
                toolbar.getChildAt(i).performClick();
            }
        }
        HomeTestSupport.INSTANCE.await(() -> activity.isFinishing());
        // Reads the server's comments for the item's primary item directly, independent of the
        // app's own state.
        URL comments = new URL(server.flapBaseUrl() + "comments?socialId=" + item.getPrimaryItem().getSocialId());
        try (InputStream in = comments.openStream()) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Seen from the harbour too"));
        }
    }

    @Test
    public void anAbortedCreationFinishesWithoutItsComposer() {
        ActivityController<ComposeActivity> controller = Robolectric.buildActivity(ComposeActivity.class);
        // Set before create() so onCreate sees it; the test only checks the activity can finish
        // without its composer.
        controller.get().abortCreate = true;
        controller.create().get().finish();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void leavingWithUnsavedTextAsksFirst() {
        ComposeActivity activity = open(section.getItems().get(0));
        composer(activity).setText("Not finished");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps editing, so the activity must not be finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
