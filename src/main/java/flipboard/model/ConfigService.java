package flipboard.model;

import java.util.List;

import flipboard.json.JsonSerializable;

/**
 * A service (the app's own, Twitter, Facebook, a read-later service...) from services.json.
 */
public class ConfigService extends JsonSerializable {

    public String id;
    public String service;
    public String name;
    public boolean defaultShareTextEnabled;
    public List<String> contentDomainURLs;
    /** The partner's content is behind a subscription. */
    public boolean paywall;
    /** Set when the entry came from the server's services.json rather than the bundled copy. */
    public transient boolean fromServer;

    public String getName() {
        return name;
    }
}
