package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * An invitation to contribute to a group magazine; its text form is its JSON.
 */
public class Invite extends JsonSerializable {

    public String title;
    public String magazineTarget;
    public String inviteToken;
    public String authorDisplayName;
}
