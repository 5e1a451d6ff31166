package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The app's web view for articles and help pages: JavaScript and DOM storage on.
 */
public class FLWebView extends WebView {
    public FLWebView(Context context) {
        this(context, null);
    }

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
