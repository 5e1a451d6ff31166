package flipboard.activities;

import android.content.Intent;

/**
 * The content drawer on tablets; it also opens from a section's header menu.
 */
public class ContentDrawerTabletActivity extends ContentDrawerPhoneActivity {

    public static void open(FlipboardActivity activity, String selectionPath, String navFrom) {
        Intent intent = new Intent(activity, ContentDrawerTabletActivity.class);
        intent.putExtra("selection_path", selectionPath);
        intent.putExtra("extra_nav_from", navFrom);
        activity.startActivity(intent);
    }
}
