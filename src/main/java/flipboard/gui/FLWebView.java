package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's WebView for articles and help pages: JavaScript on (the feed template and the
 * FLBridge commands need it).
 */
public class FLWebView extends WebView {
    public FLWebView(Context context) {
        this(context, null);
    }

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
