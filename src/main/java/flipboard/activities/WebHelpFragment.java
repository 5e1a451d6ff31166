/*
 * Shows a help page in a web view under a toolbar. newInstance stores the URL in the fragment
 * arguments, and onCreateView binds the views, loads that URL and shows the toolbar's loading
 * indicator until the page finishes. onActivityCreated then hands the toolbar to the host
 * activity. A help menu item opens the help screen through HelpshiftHelper.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.util.FLWebViewClient;
import flipboard.util.HelpshiftHelper;

public class WebHelpFragment extends FlipboardFragment {

    /**
     * The URL is kept in the arguments bundle, which the fragment gets back when it is recreated.
     */
    public static WebHelpFragment newInstance(String url) {
        WebHelpFragment helpFragment = new WebHelpFragment();
        Bundle arguments = new Bundle();
        arguments.putString("extra_help_url", url);
        helpFragment.setArguments(arguments);
        return helpFragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_help, container, false);

        // Binding has to come first, because toolbar and webView stay null until then and both are
        // used right after.
        ButterKnife.bind(this, view);

        setupToolbar();

        final ProgressBar loadingIndicator = toolbar.getLoadingIndicator();

        // The client hides the loading indicator and requests a new layout each time a page
        // finishes loading.
        webView.setWebViewClient(new FLWebViewClient(getActivity(), null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.requestLayout();
                loadingIndicator.setVisibility(View.GONE);
            }
        });
        String url = getArguments().getString("extra_help_url");
        webView.loadUrl(url);
        loadingIndicator.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Filled by the ButterKnife binding in onCreateView and cleared again by its unbinder.
     */
    FLToolbar toolbar;
    FLWebView webView;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The toolbar is installed into the host activity only once that activity exists.
        getFlipboardActivity().setToolbar(toolbar);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // ID 1 is the value onOptionsItemSelected matches to open help.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.edit_item_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // After handling ID 1 it falls through to the superclass, which sees every item, including
        // this one.
        switch (item.getItemId()) {
            case 1:
                HelpshiftHelper.showHelp(getActivity(), "help");
        }

        return super.onOptionsItemSelected(item);
    }
}
