package flipboard.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The hints a page can point at ("hint_item_flips", "hint_nyt_sections", ...). */
public class HintType {
    /** Marks a String that holds a hint id. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Id {
    }
}
