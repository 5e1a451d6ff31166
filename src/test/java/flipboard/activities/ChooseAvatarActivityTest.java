/*
 * Exercises the avatar picker: choosePicture opens a dialog listing picture sources, the test
 * clicks a row by position, and the choice is confirmed either through the activity result or
 * through a toast. After every click the main looper is idled so the dialog and any posted work
 * exist before the test reads them.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import flipboard.ServerTest;
import flipboard.gui.board.HomeTestSupport;
import flipboard.service.FlipboardManager;

public class ChooseAvatarActivityTest extends ServerTest {

    @Test
    public void withoutOtherAccountsTheDefaultPictureCanBeChosen() {
        // Logged out, the user has no other accounts, which is what limits the dialog to three
        // rows.
        FlipboardManager.logOutUser();
        org.robolectric.android.controller.ActivityController<AccountAvatarActivity> controller = Robolectric.buildActivity(AccountAvatarActivity.class).setup();
        AccountAvatarActivity activity = controller.get();
        // Calls the handler directly with the avatar view as its argument, as a click on that view
        // would.
        activity.choosePicture(activity.findViewById(flipboard.app.R.id.avatar_view));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        // Camera, photo library and the default picture: no service without an account gets a row.
        assertEquals(3, rows.getAdapter().getCount());
        // Row 2 is the default picture; performItemClick takes the row view, its position and its
        // id.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        ((android.view.ViewGroup) activity.findViewById(flipboard.app.R.id.avatar_view).getParent()).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default picture is reported as an empty avatar URL.
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra(AccountAvatarActivity.EXTRA_AVATAR_URL));
        // Runs the rest of the lifecycle so the activity does not stay open past the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aCameraPhotoIsConfirmedAsTheAvatar() throws Exception {
        AccountAvatarActivity activity = Robolectric.buildActivity(AccountAvatarActivity.class).setup().get();
        activity.choosePicture(activity.findViewById(flipboard.app.R.id.avatar_view));
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 0 is the camera, which starts a capture activity for a result.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The camera writes its photo to the output URI it was given, and answers OK.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The "output" extra is the URI the capture must write to; the test writes a 64 by 64 PNG
        // there itself.
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra("output"))) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the result the activity waits for: RESULT_OK with no data, since the photo is
        // already at the output URI.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        String confirmed = activity.getString(flipboard.app.R.string.create_account_pick_different_avatar_success);
        // Processing the photo happens later, so the test polls until the latest toast's text
        // equals the success message.
        HomeTestSupport.INSTANCE.await(() -> null, () -> ShadowToast.getLatestToast() != null
                && confirmed.equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
    }
}
