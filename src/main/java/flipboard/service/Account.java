package flipboard.service;

import flipboard.model.ConfigService;
import flipboard.model.UserService;

/** One of the user's linked service accounts (the app's own, twitter, a read-later service...). */
public class Account {
    public final UserService userService;

    public Account(UserService userService) {
        this.userService = userService;
    }

    /** Whether the service's content is behind a subscription (its services.json entry says so). */
    public static boolean hasPaywall(String service) {
        ConfigService configService = service != null ? FlipboardManager.getConfigService(service) : null;
        return configService != null && configService.paywall;
    }

    public String getService() {
        return userService.getService();
    }

    public String getName() {
        return userService.getName();
    }

    public String getProfileImageUrl() {
        return userService.getProfileImageUrl();
    }

    /** The name shown for the account: its name, else its screen name, else the service. */
    public String displayName() {
        String name = userService.getName();
        if (name == null) {
            name = userService.getScreenname();
        }
        return name != null ? name : getService();
    }
}
