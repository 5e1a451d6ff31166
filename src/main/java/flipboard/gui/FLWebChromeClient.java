package flipboard.gui;

import android.webkit.WebChromeClient;

/** WebChromeClient base of the app's web views; subclasses show HTML5 full-screen video. */
public class FLWebChromeClient extends WebChromeClient {
}
