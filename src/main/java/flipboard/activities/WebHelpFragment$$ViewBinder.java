/*
 * Looks up the fragment's toolbar and web view by resource ID in the source view and casts them
 * into the target's fields. It returns an unbinder that clears those fields again.
 * ButterKnife.bind in WebHelpFragment.onCreateView triggers this binding.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;

public class WebHelpFragment$$ViewBinder<T extends WebHelpFragment> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object obj, Object source) {
        T target = (T) obj;
        WebHelpFragment$$ViewBinder.InnerUnbinder unbinder = new WebHelpFragment$$ViewBinder.InnerUnbinder<>(target);
        target.toolbar = (FLToolbar)finder.castView((View)finder.findRequiredView(source, 2131886280, "field \'toolbar\'"), 2131886280, "field \'toolbar\'");
        target.webView = (FLWebView)finder.castView((View)finder.findRequiredView(source, 2131886834, "field \'webView\'"), 2131886834, "field \'webView\'");
        return unbinder;
    }

    protected static class InnerUnbinder<T extends WebHelpFragment> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        /**
         * Nulls both view fields, then its own target reference, so neither the views nor the
         * fragment stay referenced after unbinding.
         */
        @Override
        public void unbind() {
            target.toolbar = null;
            target.webView = null;
            target = null;
        }
    }
}
