package flipboard.gui;

import android.webkit.WebChromeClient;

/**
 * Base WebChromeClient of the app's web views; screens override what they show full-screen.
 */
public class FLWebChromeClient extends WebChromeClient {
}
