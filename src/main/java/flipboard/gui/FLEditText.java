package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

/**
 * Text input with validators and a floating label (MaterialEditText).
 */
public class FLEditText extends MaterialEditText {
    public FLEditText(Context context) {
        super(context);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True when the text passes every validator; unlike validate() it shows no error. */
    public boolean isInputValid() {
        CharSequence text = getText() == null ? "" : getText();
        if (hasValidators()) {
            for (METValidator validator : getValidators()) {
                if (!validator.isValid(text, text.length() == 0)) {
                    return false;
                }
            }
        }
        return true;
    }
}
