package flipboard.activities;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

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

    /** The entries, for the user of the moment: the big-caption switch, log out for a signed-in user, and help. */
    @Override
    public void onResume() {
        super.onResume();
        // Written where the app reads its settings.
        getPreferenceManager().setSharedPreferencesName("flipboard_settings");
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        SwitchPreference bigCaption = new SwitchPreference(getActivity());
        bigCaption.setKey("use_big_caption_layout");
        bigCaption.setTitle(R.string.use_big_caption_layout);
        screen.addPreference(bigCaption);
        if (!FlipboardManager.instance.getUser().isAnonymous()) {
            Preference logOut = new Preference(getActivity());
            logOut.setKey("log_out");
            logOut.setTitle(R.string.title_activity_log_out);
            logOut.setIntent(new Intent(getActivity(), LogOutActivity.class));
            screen.addPreference(logOut);
        }
        Preference help = new Preference(getActivity());
        help.setKey("help");
        help.setTitle(R.string.edit_item_help);
        help.setIntent(new Intent(getActivity(), SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_HELP_URL, FlipboardManager.instance.buildUrl("config/help.html")));
        screen.addPreference(help);
        setPreferenceScreen(screen);
    }

    /** The ad server's address when the pref adserver_baseurl is unset: a host that never answers. */
    public static String getAdServerBaseUrlDefault() {
        return "https://ads.invalid";
    }
}
