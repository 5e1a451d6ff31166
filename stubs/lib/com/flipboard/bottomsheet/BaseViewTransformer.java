// Stand-in for the app maker's bottom-sheet library (com.flipboard.bottomsheet), written from this app's callers:
// a transformer the sheet layout calls each time the sheet takes a new position.
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class BaseViewTransformer {
    /**
     * @param translation how far the sheet is raised from the bottom of parent, 0 when hidden
     * @param maxTranslation how far the sheet is raised when shown in full
     * @param parent the layout that shows the sheet
     * @param view the content the sheet is shown over
     */
    public abstract void transformView(float translation, float maxTranslation, BottomSheetLayout parent, View view);
}
