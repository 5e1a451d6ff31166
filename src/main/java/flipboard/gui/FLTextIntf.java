package flipboard.gui;

/**
 * The text API common to the app's text views (FLTextView, FLStaticTextView).
 */
public interface FLTextIntf {
    void setText(CharSequence text);

    CharSequence getText();

    void setTextColor(int color);

    void setVisibility(int visibility);
}
