package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;

public class WebHelpFragmentTest extends flipboard.ServerTest {

    @Test
    public void helpPageLoadsAndItsMenuItemOpensHelp() {
        String url = server.flapBaseUrl() + "config/help.html";
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra(SettingsActivity.EXTRA_HELP_URL, url)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        FLWebView webView = activity.findViewById(flipboard.app.R.id.webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        FLToolbar toolbar = activity.getToolbar();
        MenuItem help = toolbar.getMenu().findItem(1);
        assertNotNull(help);
        toolbar.getMenu().performIdentifierAction(1, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("help.html", opened.getData().getLastPathSegment());
    }
}
