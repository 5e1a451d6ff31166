package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.io.AdBlockHelper;
import flipboard.model.FeedItem;

/**
 * WebViewClient of the app's web views. Links with the {@code flipboard:} scheme are commands
 * from the page (FLBridge): {@code flipboard://showImage?url=...} and the like go to
 * {@link #handleCommand}, other schemes' commands to {@link #handleUriCommand}; a subclass
 * handles those it knows. Other links load in the view. Requests to the ad hosts of the block list
 * get an empty answer.
 */
public class FLWebViewClient extends WebViewClient {
    public static final Log log = Log.getLog("webview");

    protected final Context context;
    protected final FeedItem item;

    public FLWebViewClient(Context context, FeedItem item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ("flipboard".equals(uri.getScheme())) {
            String command = url.substring("flipboard:".length());
            return handleCommand(command, uri, view);
        }
        if ("mailto".equals(uri.getScheme()) || "tel".equals(uri.getScheme())) {
            return handleUriCommand(uri.getScheme(), uri, view);
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        String host = Uri.parse(url).getHost();
        if (host != null && AdBlockHelper.shouldBlock(host)) {
            return AdBlockHelper.createBlockedResponse();
        }
        return super.shouldInterceptRequest(view, url);
    }

    /** A command from the page; returns true when it was handled. */
    public boolean handleCommand(String command, Uri uri, WebView view) {
        return false;
    }

    /** A link with a scheme other apps handle (mail, phone): handed to them. */
    public boolean handleUriCommand(String command, Uri uri, WebView view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }
}
