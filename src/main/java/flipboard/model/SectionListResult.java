package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * One page of a service's section list. The server sends the next page's key as both pageKey and
 * nextPageURL (null at the end).
 */
public class SectionListResult extends FlipboardBaseResponse {
    public List<SectionListItem> items;
    public String pageKey;
    public String nextPageURL;

    public List<ContentDrawerListItem> getItems() {
        return items == null ? null : new ArrayList<ContentDrawerListItem>(items);
    }
}
