/*
 * Hosts a web page's full-screen view in a black, full-screen dialog. setCustomView must come
 * before the dialog is created, because onCreateDialog moves that view into its container.
 * Dismissing the dialog runs hideCustomView, which detaches the view and calls the page's callback
 * at most once. The response is told after that.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Shows a web page's full-screen (HTML5 video) view in a dialog over the whole screen; when it
 * goes away the page is told so through the custom view callback.
 */
public class FLVideoDialogFragment extends DialogFragment {
    private FLDialogResponse response;
    private View customView;
    private WebChromeClient.CustomViewCallback callback;

    public void setResponse(FLDialogResponse response) {
        this.response = response;
    }

    public void setCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        this.customView = view;
        this.callback = callback;
    }

    /** Takes the full-screen view away and tells the page. */
    public void hideCustomView() {
        if (customView != null && customView.getParent() != null) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        if (callback != null) {
            // The callback is cleared before it is called, so a repeat call, even one reached from
            // inside onCustomViewHidden, finds null and does not report twice.
            WebChromeClient.CustomViewCallback hidden = callback;
            callback = null;
            hidden.onCustomViewHidden();
        }
        customView = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout container = new FrameLayout(getActivity());
        container.setBackgroundColor(Color.BLACK);
        if (customView != null) {
            // A view can have only one parent, so it is taken from wherever it sits first; adding
            // it while still attached would throw.
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            container.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        dialog.setContentView(container);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        hideCustomView();
        if (response != null) {
            response.onDialogDismissed(this);
        }
    }
}
