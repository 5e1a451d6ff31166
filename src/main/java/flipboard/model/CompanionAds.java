package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * An ad that comes with another one, placed at {@code index} among the promoted items; the index
 * {@link #INDEX_BEFORE_PROMOTED_ITEM} puts it on a page of its own before them.
 */
public class CompanionAds extends JsonSerializable {
    public static final int INDEX_BEFORE_PROMOTED_ITEM = -1;

    public Ad companion_ad;
    public int index;

    public boolean isOutsideCarousel() {
        return index == INDEX_BEFORE_PROMOTED_ITEM;
    }
}
