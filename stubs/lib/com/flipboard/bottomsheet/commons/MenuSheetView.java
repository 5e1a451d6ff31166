// Stand-in for the app maker's bottom-sheet library (com.flipboard.bottomsheet.commons), written from this app's
// callers: only the type of a menu view that is shown as a sheet.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.widget.FrameLayout;

public class MenuSheetView extends FrameLayout {
    public MenuSheetView(Context context) {
        super(context);
    }
}
