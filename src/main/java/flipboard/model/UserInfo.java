package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The user's account as the account calls return it: services and magazines.
 */
public class UserInfo extends FlipboardBaseResponse {

    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public List<Magazine> magazines;
}
