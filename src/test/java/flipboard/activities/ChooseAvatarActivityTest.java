package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import flipboard.ServerTest;
import flipboard.service.FlipboardManager;

public class ChooseAvatarActivityTest extends ServerTest {

    @Test
    public void withoutOtherAccountsTheDefaultPictureCanBeChosen() {
        FlipboardManager.logOutUser();
        AccountAvatarActivity activity = Robolectric.buildActivity(AccountAvatarActivity.class).setup().get();
        activity.choosePicture(activity.findViewById(flipboard.app.R.id.avatar_view));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        // Camera, photo library and the default picture: no service without an account gets a row.
        assertEquals(3, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(flipboard.app.R.id.avatar_view);
        ((android.view.ViewGroup) activity.findViewById(flipboard.app.R.id.avatar_view).getParent()).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra(AccountAvatarActivity.EXTRA_AVATAR_URL));
    }
}
