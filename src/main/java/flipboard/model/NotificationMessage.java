package flipboard.model;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import flipboard.app.R;
import flipboard.json.JsonSerializable;

/**
 * A push message: who did what (group), its texts and images, where a tap leads (actionURL), and
 * for whom it is (uid).
 */
public class NotificationMessage extends JsonSerializable {

    /** Group types the app summarizes when several arrive; any other type is unknown. */
    private static final List<String> KNOWN_TYPES = Arrays.asList("followedYou", "sharedWithYou", "likedYourItem", "commentedOnYourItem");

    public static class Actor {
        public String name;
        public String image;
        public boolean muted;

        public boolean isMuted() {
            return muted;
        }
    }

    public static class Group {
        public String type;
        public Actor actor;
    }

    public Group group;
    public String title;
    public String text;
    public String actionURL;
    public String usage_event_type;
    public String ignoreUid;
    public String uid;
    public String flab_experiment_id;
    public String flab_cell_id;
    public String serviceMsgId;
    public String largeImage;
    public String smallImage;
    public long dateSent;
    public long expireAt;

    public String getContentTitle(Context context) {
        return title != null ? title : context.getString(R.string.app_name);
    }

    public String getContentText(Context context) {
        return text;
    }

    public boolean isOfKnownType() {
        return group != null && KNOWN_TYPES.contains(group.type);
    }
}
