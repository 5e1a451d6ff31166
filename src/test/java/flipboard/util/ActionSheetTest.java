/*
 * Builds ActionSheets on a Robolectric activity and checks which actions become rows. It also
 * checks that a tapped row runs its action once and closes the dialog, and that a sheet with no
 * actions is not shown.
 */
package flipboard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ActionSheetTest {

    @Test
    public void aTappedActionRunsOnceAndClosesTheSheet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_News);
        final List<String> taps = new ArrayList<>();
        ActionSheet sheet = new ActionSheet(activity);
        // The callback returns Unit.INSTANCE because it is a Kotlin function that takes the row's
        // holder and returns Unit.
        sheet.addAction("Share", null, 0xff000000, 0xff000000, null, 0xff000000, true, holder -> { taps.add("share"); return Unit.INSTANCE; });
        // A title of only spaces counts as blank, so this action is expected to add no row.
        sheet.addAction("  ", null, 0xff000000, 0xff000000, null, 0xff000000, true, holder -> { taps.add("blank"); return Unit.INSTANCE; });
        sheet.addAction("Mute", null, 0xff000000, 0xff000000, null, 0xff000000, true, holder -> { taps.add("mute"); return Unit.INSTANCE; });
        sheet.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sheet.getDialog().isShowing());

        ViewGroup rows = sheet.getDialog().findViewById(R.id.actionsheet_container);
        assertEquals(2, rows.getChildCount()); // the blank title added no row
        // Row 1 is Mute, because the blank action made no row. Clicking it closes the sheet, so
        // the later click on row 0 (Share) is expected to run nothing.
        rows.getChildAt(1).performClick();
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, taps.size());
        assertEquals("mute", taps.get(0));
        assertFalse(sheet.getDialog().isShowing());
    }

    @Test
    public void aSheetWithoutActionsIsNotShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_News);
        ActionSheet sheet = new ActionSheet(activity);
        sheet.show();
        // The dialog object exists even with no actions, but show is expected to leave it hidden.
        assertFalse(sheet.getDialog().isShowing());
    }
}
