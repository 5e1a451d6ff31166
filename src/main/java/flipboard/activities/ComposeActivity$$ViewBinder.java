/*
 * Sets ComposeActivity's toolbar field from the compose_toolbar view found in the given source,
 * and returns an unbinder that nulls that field. The view must already be in the source, so
 * binding has to follow setContentView.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

public class ComposeActivity$$ViewBinder<T extends ComposeActivity>
        implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder innerUnbinder = new InnerUnbinder(target);
        target.toolbar = (FLToolbar) finder.castView((View) finder.findRequiredView(source, R.id.compose_toolbar, "field 'toolbar'"), R.id.compose_toolbar, "field 'toolbar'");
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends ComposeActivity>
            implements Unbinder {
        private T target;

        protected InnerUnbinder(T paramT) {
            this.target = paramT;
        }

        @Override
        public void unbind() {
            // Clears the toolbar field and drops the target reference.
            this.target.toolbar = null;
            this.target = null;
        }
    }
}
