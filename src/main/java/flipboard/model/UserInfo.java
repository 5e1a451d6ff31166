package flipboard.model;

import java.util.List;

import flipboard.json.JsonSerializable;

/**
 * The user's account as the account calls return it: services and magazines.
 */
public class UserInfo extends JsonSerializable {

    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public List<Magazine> magazines;
}
