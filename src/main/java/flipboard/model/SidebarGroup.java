package flipboard.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import flipboard.json.JsonSerializable;

/**
 * A pagebox: a group of items shown beside or among a section's pages ("more from", suggested
 * follows, education modules), with hints on how and where to show it.
 */
public class SidebarGroup extends JsonSerializable {
    public String groupId;
    public List<FeedItem> items;
    public String impressionValue;
    public String usageType;
    public boolean showInline;
    private RenderHints pageboxHints;

    public RenderHints getPageboxHints() {
        return pageboxHints;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public static class RenderHints extends JsonSerializable {
        /** Pagebox types that show education modules rather than items. */
        public static final Collection<String> EDU_MODULES = Arrays.asList("eduModule", "eduModules");

        public String type;
        public int pageIndex;
    }
}
