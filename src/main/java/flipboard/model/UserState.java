package flipboard.model;

import java.util.List;

import flipboard.json.JsonSerializable;

/**
 * The user's synced state, such as the authors they muted.
 */
public class UserState extends JsonSerializable {

    public Data state;

    /** The stored part of the state. */
    public static class Data extends JsonSerializable {
        public List<MutedAuthor> mutedAuthors;
    }

    /** An author whose items the user no longer wants to see. */
    public static class MutedAuthor extends JsonSerializable {
        public String authorID;
        public String authorDisplayName;
        public String serviceName;
    }
}
