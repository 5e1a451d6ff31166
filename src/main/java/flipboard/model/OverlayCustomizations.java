package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * An image or text laid over one page of an ad's video or image, with its font, alignment and
 * insets (in dp).
 */
public class OverlayCustomizations extends JsonSerializable {
    public int targetMultipageIndex;
    public Image image;
    public String text;
    public String fontWeight;
    public String fontType;
    public float lineHeightMultiple = 1f;
    public float fontSize;
    public String clickOutURL;
    public String verticalAlignment;
    public String horizontalAlignment;
    public float leftInset;
    public float rightInset;
    public float topInset;
    public float bottomInset;
    public float imageMaxWidth;
    public float imageMaxHeight;
}
