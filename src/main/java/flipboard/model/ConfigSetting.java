package flipboard.model;

import java.util.List;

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
    /** Sections shown as brick tiles at the top of the content drawer. */
    public List<ConfigSection> ContentGuideBricks;
    /** Sections shown as spotlight cards above the content drawer's list. */
    public List<ConfigSection> ContentGuideSpotlight;
}
