package flipboard.model;

import java.util.List;

/**
 * A row of the content drawer: a folder, a section, a section-list entry...
 */
public interface ContentDrawerListItem {

    int getItemType();

    boolean isDisabled();

    String getService();

    List<ContentDrawerListItem> getChildren();

    String getName();

    String getDescription();
}
