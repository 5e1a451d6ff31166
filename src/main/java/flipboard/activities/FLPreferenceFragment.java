package flipboard.activities;

import android.preference.PreferenceFragment;

import flipboard.model.SectionPageTemplate;

/**
 * The settings screen's fragment; its statics are the developer overrides and defaults that the
 * rest of the app reads.
 */
public class FLPreferenceFragment extends PreferenceFragment {
    /** The version an update alert is compared against until the config names one. */
    public static final String APP_VERSION_DEFAULT = "0.0";
    /** A template forced on every page, for checking templates by hand; null in normal use. */
    public static SectionPageTemplate overrideTemplate;

    /** The ad server's address when the pref adserver_baseurl is unset: a host that never answers. */
    public static String getAdServerBaseUrlDefault() {
        return "https://ads.invalid";
    }
}
