package flipboard.gui.section.item;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLTextIntf;

/**
 * A plain item: its title, or a message in place of an item (an item hidden or not supported),
 * in the text view {@code R.id.generic_section_item_text}.
 */
public class GenericSectionItemView extends BasicItemView {

    /** The message line. */
    static class MessageTextView extends TextView implements FLTextIntf {
        MessageTextView(Context context) {
            super(context);
        }
    }

    public GenericSectionItemView(Context context, ViewGroup parent) {
        super(context, null);
        MessageTextView message = new MessageTextView(context);
        message.setId(R.id.generic_section_item_text);
        message.setGravity(Gravity.CENTER);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
