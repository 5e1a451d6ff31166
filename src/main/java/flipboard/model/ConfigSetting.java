package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * The remote app configuration (config.json). Field names are the JSON keys.
 */
public class ConfigSetting extends JsonSerializable {

    public String FeedTemplateHTMLURLString;
    public String DefaultMagazineImageURLString;
    public String AccountHelpURLString;
    public long MaxStateRestoreAgeSeconds;
    public boolean EnableSuggestedFollows;
    public boolean BlockAdsInWebViews;
    public String AdBlockListUrl;
    public int FirstRunNotificationMaxTimes;
    /** In seconds. */
    public long FirstRunNotificationInitialDelay;
    /** In seconds. */
    public long FirstRunNotificationRepeatDelay;
}
