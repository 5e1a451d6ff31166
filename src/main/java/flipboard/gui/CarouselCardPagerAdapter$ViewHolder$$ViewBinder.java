/*
 * Attaches the four views of a carousel card holder found in the source. Each view is looked up
 * with findRequiredView, three results are cast to their field types with castView, and the
 * gradient is kept as a plain View. bind returns an unbinder that holds only the target.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class CarouselCardPagerAdapter$ViewHolder$$ViewBinder<T extends CarouselCardPagerAdapter.ViewHolder> implements ViewBinder<T> {

    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {

        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);

        View view;
        view = finder.findRequiredView(source, R.id.carousel_card_image_view, "field 'carouselCardImageView'");
        target.carouselCardImageView = finder.castView(view, R.id.carousel_card_image_view, "field 'carouselCardImageView'");
        view = finder.findRequiredView(source, R.id.carousel_card_title_text_view, "field 'carouselCardTitleTextView'");
        target.titleView = finder.castView(view, R.id.carousel_card_title_text_view, "field 'carouselCardTitleTextView'");
        view = finder.findRequiredView(source, R.id.carousel_card_subhead_text_view, "field 'carouselCardSubheadTextView'");
        target.subheadView = finder.castView(view, R.id.carousel_card_subhead_text_view, "field 'carouselCardSubheadTextView'");
        // No cast is needed here, because gradientView is declared as a View.
        view = finder.findRequiredView(source, R.id.gradient, "field 'gradient'");
        target.gradientView = view;
        return unbinder;
    }

    protected static class InnerUnbinder<T extends CarouselCardPagerAdapter.ViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // Only the unbinder's own reference is cleared; the holder's bound view fields stay
            // set.
            target = null;
        }
    }
}
