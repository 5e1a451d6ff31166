/*
 * Shows one full-page card per ConfigSection, made of an image, title, subhead and gradient. Page
 * views are inflated once and then circulate through a RecycleBin: destroyItem returns each view
 * to the pool and instantiateItem takes one back. Setup that never changes between items runs only
 * on a fresh inflate: text sizes, title margins, typeface and image size. Text, gradient
 * visibility, image and click handler are rebound on every call. Tapping the image adds the
 * section to the user when its remote id is unknown, then opens it.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.model.ConfigSection;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.RecycleBin;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

import java.util.List;

public class CarouselCardPagerAdapter extends PagerAdapter {
    /**
     * Holds one page's views. It is stored as the page view's tag, so a pooled view gets its
     * holder back without binding again.
     */
    static class ViewHolder {

        FLMediaView carouselCardImageView;
        FLStaticTextView titleView;
        FLStaticTextView subheadView;

        View gradientView;

        public ViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    Context context;

    private LayoutInflater inflater;

    private List<ConfigSection> sections;

    /**
     * Filled by destroyItem and drained by instantiateItem, always under the key ViewHolder.class,
     * since every page uses the same layout.
     */
    private RecycleBin<Class> viewPool;

    public CarouselCardPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.sections = sections;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewPool = new RecycleBin<>(1, sections.size());
    }

    @Override
    public final int getCount() {
        return sections.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the page's key object.
        return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View view = viewPool.obtain(ViewHolder.class, View.class);
        ViewHolder vh;
        // A null from the pool means no spare view, so one is inflated and given the fixed setup;
        // a reused view already has it.
        if (view == null) {
            view = inflater.inflate(R.layout.carousel_tile, container, false);
            vh = new ViewHolder(view);

            // Scaled pixels, so these sizes follow the user's font scale.
            vh.subheadView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

            int margin = context.getResources().getDimensionPixelSize(R.dimen.spotlight_margin);
            int topMargin = AndroidUtil.dpToPx(context, 8);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.titleView.getLayoutParams();
            params.setMargins(margin, topMargin, margin, 0);
            vh.titleView.setLayoutParams(params);

            vh.titleView.setTypeface(FlipboardManager.getTypeface());

            // the card image fills the whole page
            vh.carouselCardImageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            vh.carouselCardImageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        // Everything from here on is rebound on every call, because a reused view still shows the
        // previous section.
        final ConfigSection configSection = sections.get(position);

        vh.subheadView.setText(configSection.subhead);
        vh.titleView.setText(configSection.getTitle());

        boolean showText = configSection.brick.showAuthor || configSection.brick.showTitle;

        // the gradient is only shown when the brick shows an author or a title
        AndroidUtil.setVisibility(vh.gradientView, showText ? View.VISIBLE : View.GONE);

        Load.with(context)
                .load(configSection.brick.getImageURL())
                .fit()
                .placeholder(R.drawable.image_error)
                .into(vh.carouselCardImageView);
        vh.carouselCardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // add the section to the user if it isn't there yet, then open it
                Section section = Section.fromConfig(configSection);
                String id = section.meta.getRemoteid();
                Section foundSection = FlipboardManager.instance.getUser().getSectionById(id);
                // Adding only when the remote id is not found keeps the user from holding the same
                // section twice.
                if (foundSection == null) {
                    FlipboardManager.instance.getUser().addSection(section);
                }
                Intent intent = ActivityUtil.getSectionIntent(context, id, "spotlight");
                context.startActivity(intent);
            }
        });
        vh.carouselCardImageView.setTag(configSection);

        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The view goes back to the pool before it leaves the container, ready for the next
        // instantiateItem.
        viewPool.recycle(ViewHolder.class, object);
        container.removeView((View) object);
    }

}
