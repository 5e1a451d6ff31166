/*
 * Shrinks and shifts a bottom sheet as it moves and dims the layout behind it, but only when not
 * on a tablet; on a tablet transformView changes nothing.
 */
package flipboard.gui;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.app.FlipboardApplicationHelper;
import flipboard.app.R;
import flipboard.toolbox.AndroidUtil;

public class DefaultViewTransformer extends BaseViewTransformer {

    @Override
    public final void transformView(float translationY, float heightToHide, BottomSheetLayout parent,
            View bottomSheet) {
        if (!FlipboardApplicationHelper.INSTANCE.isTablet()) {
            // Progress runs from 0 to 1 and scale from 1 down to 0.9. For example, translationY
            // 150 over heightToHide 300 gives interpolation 0.5 and scale 0.95.
            float interpolation = (Math.min(translationY / heightToHide, 1.0f));
            float scale = ((1f - interpolation) + 0.9f * (interpolation));
            bottomSheet.setScaleX(scale);
            bottomSheet.setScaleY(scale);

            // At either end of its travel the sheet gets no dim and no hardware layer. In between,
            // the layout is dimmed and the sheet is drawn on a hardware layer.
            if (translationY == 0 || translationY == parent.getHeight()) {
                parent.setBackgroundColor(Color.TRANSPARENT);
                AndroidUtil.setLayerType(bottomSheet, View.LAYER_TYPE_NONE);
            } else {
                parent.setBackgroundColor(ContextCompat.getColor(bottomSheet.getContext(),
                        R.color.black_35));

                AndroidUtil.setLayerType(bottomSheet, View.LAYER_TYPE_HARDWARE);
            }

            float translationFactor = 20.0f;
            float translation = -((1f - scale) * bottomSheet.getHeight()) / 2f;
            // Continuing the example with a sheet 1000 tall and density 2: translation is -25, and
            // pixels is 0.5 * 20 * 2 - 25 = -5.
            float pixels = interpolation * translationFactor * bottomSheet.getContext().getResources().getDisplayMetrics().density + translation;
            bottomSheet.setTranslationY(pixels);
        }
    }
}
