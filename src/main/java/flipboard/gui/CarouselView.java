/*
 * Shows a paged row of arbitrary items in a ViewPager that fills the whole view, with an optional
 * header and indicator strip laid over it. setViewAdapter must run before setItems. setItems
 * refills the inner CarouselAdapter, resets the indicator and page counter, and reports page 0 to
 * the listener. Pager scroll callbacks come here: the header is recoloured by whether the current
 * and next pages hold sections, the strip follows the scroll, and each event goes on to the
 * optional listener. onMeasure sets the page height and scaled width, which the adapter gives each
 * CarouselTile and the page transformer uses to shift tiles.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.board.BoardHelper;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.RecycleBin;
import flipboard.toolbox.flipping.FLViewIntf;

import java.util.ArrayList;
import java.util.List;

public class CarouselView extends FLViewGroup implements ViewPager.OnPageChangeListener, FLViewIntf {


    /**
     * Interface for tiles used in a carousel.
     */
    public interface CarouselTile {
        /**
         * Offset represents the current position relative to the middle of the carousel:
         * - negative values are to the left
         * - positive values are to the right
         * - zero is the center
         */
        void setOffset(float offset);

        /**
         * Sets the tile size in pixels.
         */
        void setSize(int width, int height);
    }

    /**
     * Creates the views shown for the carousel's items.
     */
    public interface ViewAdapter<T> {
        /**
         * reusableView comes from the pool under the type getViewType returned, so any view passed
         * in was created for an item of that same type.
         */
        View getView(T item, View reusableView, ViewGroup parent);

        /**
         * Used as the pool key. destroyItem recycles a view under the type recorded when its page
         * was created, so this must give a valid pool key for every item.
         */
        int getViewType(T item);
    }

    public SyncedViewPager viewPager;
    /**
     * Set in onMeasure and handed to each CarouselTile by the adapter; it stays 0 until the first
     * measure pass.
     */
    int pageHeight;
    /**
     * Holds the last value passed to onScrollingChanged, so onDragEnded fires only when a drag was
     * under way.
     */
    private boolean dragging = false;
    /**
     * Read from the layout attributes; the indicator strip is created only when this is non-empty.
     */
    String indicatorStyle;
    private PagerIndicatorStrip indicatorStrip;
    private float widthRatio;
    private float heightRatio;
    private View header;
    private FlipboardActivity activity;
    ViewPager.OnPageChangeListener pageChangeListener;

    ImageView headerIcon;

    private FLTextView pageCounterView;
    private FLTextView subtitleView;
    private FLTextView titleView;

    /**
     * Derived from pageHeight rather than from the view's width. It is used for tile sizes and for
     * the shift in the page transformer.
     */
    int scaledWidth;

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    private void init(Context context, AttributeSet attrs) {
        // Drag start and end are reported to this activity, so any context other than a
        // FlipboardActivity makes this cast throw.
        this.activity = (FlipboardActivity) (context);
        float rWidth = 1f;
        float rHeight = 1f;
        int pageMargin = AndroidUtil.dpToPx(context, 0);
        // Without attributes, both ratios stay 1 and the page margin keeps its default.
        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CarouselView);
            // Both ratios are clamped to 0..1.
            rWidth = JavaUtil.clamp(arr.getFloat(R.styleable.CarouselView_carouselWidthRatio, rWidth), 0, 1);
            rHeight = JavaUtil.clamp(arr.getFloat(R.styleable.CarouselView_carouselHeightRatio, rHeight), 0, 1);
            pageMargin = arr.getDimensionPixelSize(R.styleable.CarouselView_carouselPageMargin, pageMargin);
            indicatorStyle = arr.getString(R.styleable.CarouselView_carouselIndicatorStyle);
            arr.recycle();
        }
        widthRatio = rWidth;
        heightRatio = rHeight;

        setPadding(0, 0, 0, 0);

        viewPager = new SyncedViewPager(context);
        viewPager.setPageMargin(pageMargin);
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // This view receives every page callback and forwards it to pageChangeListener.
        viewPager.setOnPageChangeListener(this);
        addView(viewPager);

        if (!TextUtils.isEmpty(indicatorStyle)) {
            indicatorStrip = new PagerIndicatorStrip(context, indicatorStyle, this);
            indicatorStrip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(indicatorStrip);
        }

        // The true flag makes ViewPager draw pages from last to first.
        viewPager.setPageTransformer(true, new CarouselPageTransformer());
    }

    public CarouselView(Context context) {
        super(context);
        init(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);

        measureChildView(header, widthMeasureSpec, heightMeasureSpec);

        int available = h;
        if (indicatorStrip != null) {
            measureChildWithMargins(indicatorStrip, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // Twice the strip's height is kept out of the space the page height is taken from.
            available -= indicatorStrip.getMeasuredHeight() * 2;
        }

        // With h 1000, a strip measured 40 tall, heightRatio 0.5 and widthRatio 0.8: available is
        // 920, pageHeight 460 and scaledWidth 368. The pager itself still gets the full width and
        // height.
        pageHeight = (int) (available * heightRatio);
        scaledWidth = (int) (widthRatio * pageHeight);
        viewPager.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int gravity = Gravity.CENTER;

        // The strip goes below the header, at the y returned for it. The pager starts at the top
        // and lies under both.
        int y = layoutChildFromTop(header, 0, 0, w, gravity);
        layoutChildFromTop(indicatorStrip, y, 0, w, gravity);
        layoutChildFromTop(viewPager, 0, 0, w, gravity);
    }

    private final CarouselAdapter adapter = new CarouselAdapter();

    public void setViewAdapter(ViewAdapter viewAdapter) {
        adapter.viewAdapter = viewAdapter;
        viewPager.setAdapter(adapter);
        // Two pages kept on each side means the neighbour page position + 1 is normally active when
        // onPageScrolled asks isSectionAt for it.
        viewPager.setOffscreenPageLimit(2);
    }

    public void setItems(List<?> items) {
        if (adapter.viewAdapter == null) {
            throw new IllegalStateException("ViewAdapter not found! Must call setViewAdapter() first.");
        }
        // The list is replaced rather than merged. getItemPosition returns POSITION_NONE, so the
        // pager rebuilds every page.
        adapter.items.clear();
        adapter.items.addAll(items);
        adapter.notifyDataSetChanged();
        if (indicatorStrip != null) {
            indicatorStrip.setIndicatorCount(adapter.getCount());
            indicatorStrip.setScrollPosition(0, 0.0f);
        }


        // set the page counter before anyone has swiped
        if (pageCounterView != null) {
            pageCounterView.setText(Format.format(getContext().getString(R.string.carousel_current_page_indicator_format), 1, adapter.getCount()));
        }

        // onPageSelected only forwards to the listener, so this call tells it that the carousel
        // starts at page 0.
        onPageSelected(0);
    }

    /**
     * Requires a live page at position whose view is a SectionViewHolder; a position with no
     * active page gives null from getActiveView.
     */
    public final boolean isSectionAt(int position) {
        SectionViewHolder holder = (SectionViewHolder) (adapter.getActiveView(position));
        return holder.isSection();
    }

    /**
     * Updates the header text and colors while the pages scroll
     * @param position index of the current page
     * @param positionOffset fraction of the way to the next page, zero when not scrolling
     * @param positionOffsetPixels position offset in pixels
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // header is created only by bindHeader, which also looks up titleView, subtitleView,
        // headerIcon and pageCounterView. Those are therefore set whenever header is.
        if (header != null) {
            int fromColor;
            int toColor;

            if(pageCounterView!=null) {
                // position is the page at the left edge of the scroll, shown one-based: index 2 is
                // passed as 3, together with the page count.
                pageCounterView.setText(Format.format(getContext().getString(R.string.carousel_current_page_indicator_format),position + 1,adapter.getCount()));
            }
            // mutate() below keeps each alpha change on this header's drawable instead of on state
            // it may share with other drawables from the same resource.
            Drawable headerBackground = header.getBackground();

            int headerBackgroundColor = ContextCompat.getColor(getContext(), R.color.header_background);
            int titleColor = ContextCompat.getColor(getContext(), R.color.black_86);
            int subtitleColor = ContextCompat.getColor(getContext(), R.color.gray_level_4);
            int iconColor = ContextCompat.getColor(getContext(), R.color.gray_level_3A);
            int titleColorActive = ContextCompat.getColor(getContext(), R.color.white);
            int subtitleColorActive = ContextCompat.getColor(getContext(), R.color.white_70);
            int pageCounterColorActive = ContextCompat.getColor(getContext(), R.color.white);
            int iconColorActive = ContextCompat.getColor(getContext(), R.color.white);

            // At rest on a page, the colors are set straight from whether that page is a section.
            if (positionOffset == 0) {
                titleView.setTextColor(isSectionAt(position) ? titleColorActive : titleColor);
                subtitleView.setTextColor(isSectionAt(position) ? subtitleColorActive : subtitleColor);
                pageCounterView.setTextColor(isSectionAt(position) ? pageCounterColorActive : headerBackgroundColor);

                // The background is fully opaque over a section page and fully transparent
                // otherwise.
                int alpha = isSectionAt(position) ? 0xFF : 0;
                headerBackground.mutate().setAlpha(alpha);

                headerIcon.setColorFilter(isSectionAt(position) ? iconColorActive : iconColor);

            } else {
                // Mid-scroll, each color blends from this page's look to the next one's by the fraction
                // positionOffset.
                fromColor = isSectionAt(position) ? titleColorActive : titleColor;
                toColor = isSectionAt(position + 1) ? titleColorActive : titleColor;
                titleView.setTextColor(AndroidUtil.blendColors(fromColor, toColor, positionOffset));

                fromColor = isSectionAt(position) ? subtitleColorActive : subtitleColor;
                toColor = isSectionAt(position + 1) ? subtitleColorActive : subtitleColor;
                subtitleView.setTextColor(AndroidUtil.blendColors(fromColor, toColor, positionOffset));

                fromColor = isSectionAt(position) ? pageCounterColorActive : headerBackgroundColor;
                toColor = isSectionAt(position + 1) ? pageCounterColorActive : headerBackgroundColor;
                pageCounterView.setTextColor(AndroidUtil.blendColors(fromColor, toColor, positionOffset));


                fromColor = isSectionAt(position) ? iconColorActive : iconColor;
                toColor = isSectionAt(position+1) ? iconColorActive  : iconColor;

                headerIcon.setColorFilter(AndroidUtil.blendColors(fromColor, toColor, positionOffset));

                // The background fades only when the two pages differ. Heading into a section at offset
                // 0.25 gives alpha 63; leaving one at offset 0.25 gives 191.
                if (isSectionAt(position) != isSectionAt(position + 1)) {
                    int alpha;
                    if (isSectionAt(position + 1)) {
                        alpha = (int) (0xFF * positionOffset);
                    }else{
                        alpha = (int) ((1-positionOffset) * 0xFF);
                    }
                    headerBackground.mutate().setAlpha(alpha);
                }

            }
        }
        if (indicatorStrip != null) {
            // The strip follows the scroll even when there is no header.
            indicatorStrip.setScrollPosition(position, positionOffset);
        }
        if (pageChangeListener != null)
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public final void onPageSelected(int position) {
        if (pageChangeListener != null)
            pageChangeListener.onPageSelected(position);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null)
            pageChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    public final void onScrollingChanged(boolean isDragging) {
        // onDragStarted runs on every true; onDragEnded runs only on a change from true to false.
        if (isDragging) {
            activity.onDragStarted();
        } else if (dragging) {
            activity.onDragEnded();
        }
        dragging = isDragging;
    }


    class CarouselPageTransformer implements ViewPager.PageTransformer {
        @Override
        public final void transformPage(View view, float position) {
            // Pages that are not CarouselTiles are left untouched.
            if (view instanceof CarouselTile){
                // The integer math comes first. A page 1000 wide with scaledWidth 600 gives 400 *
                // 2 / 3 = 266, so at position 1 the page moves 266 px left and at position 0 it
                // stays put.
                view.setTranslationX((view.getWidth() - scaledWidth) * 2 / 3 * -position);
                ((CarouselTile)view).setOffset(position);
            }
        }
    }

    /**
     * Does nothing when the item has no title. The header is inflated and added only once; later
     * calls reuse it and reset its texts, subtitle visibility, icon and counter placement.
     */
    public final void bindHeader(final Section section, final FeedItem item) {
        final String title = item.getTitle();
        if (title != null) {
            String subtitle = null;
            FeedItemRenderHints hints = item.getGroupRenderHints();
            if (hints != null) subtitle = hints.subtitle;
            if (header == null) {
                header = LayoutInflater.from(getContext()).inflate(R.layout.board_template_header, this, false);
                addView(header);
            }
            titleView = (FLTextView) header.findViewById(R.id.board_template_header_title);
            subtitleView = (FLTextView) header.findViewById(R.id.board_template_description);
            headerIcon = (ImageView) header.findViewById(R.id.header_icon_view);
            pageCounterView = (FLTextView) header.findViewById(R.id.board_template_header_page_counter);
            titleView.setText(title);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageCounterView.getLayoutParams();

            int subtitleID = R.id.board_template_description;
            // With no subtitle, the page counter lines up with the title's baseline instead.
            if (TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(View.GONE);
                subtitleID = R.id.board_template_header_title;
            } else {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);
            }

            final FeedSectionLink optOutLink = item.getOptOutSectionLink();
            int rightMarginID = R.id.header_icon_view;

            // The opt-out icon and its click handler appear only when the item has an opt-out
            // link. Without one, the counter is placed left of the empty margin view.
            if (optOutLink != null) {
                headerIcon.setVisibility(VISIBLE);
                headerIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BoardHelper.optOut((FlipboardActivity) getContext(), section, item,
                                optOutLink, titleView.getText().toString());
                    }
                });
            }
            else {
                headerIcon.setVisibility(GONE);
                rightMarginID = R.id.empty_left_margin_view;
            }

            // addRule on the existing params replaces any earlier rule for the same verb, so
            // repeated binds don't pile up rules.
            params.addRule(RelativeLayout.ALIGN_BASELINE, subtitleID);
            params.addRule(RelativeLayout.LEFT_OF, rightMarginID);
        }
    }

    /**
     * Uses measured sizes, so parts not measured yet count as 0. With a header 120, a strip 30 and
     * a margin of 8.5 px, the result is 158, because += truncates the float sum.
     */
    public int getHeaderHeight() {
        int h = 0;
        if (header != null) {
            h = header.getMeasuredHeight();
        }
        if (indicatorStrip != null) {
            h += indicatorStrip.getMeasuredHeight();
        }

        h += getContext().getResources().getDimension(R.dimen.card_background_margin);
        return h;
    }

    /**
     * Pools page views per view type. activeViews maps each live position to its view, for header
     * coloring and getViewAt; activeTypes to the type it was made for.
     */
    class CarouselAdapter extends PagerAdapter {
        /**
         * Set by setViewAdapter; instantiateItem calls it without a null check.
         */
        ViewAdapter viewAdapter;
        final List<Object> items = new ArrayList<>();
        private final RecycleBin<Integer> viewPool = new RecycleBin<>(10, 3);
        /**
         * Holds the pages the pager currently has, by position; entries come and go with
         * instantiateItem and destroyItem.
         */
        final SparseArray<View> activeViews = new SparseArray<>();
        private final SparseIntArray activeTypes = new SparseIntArray();

        @Override
        public final int getCount() {
            return items.size();
        }

        @SuppressWarnings("unchecked")
        private Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = getItem(position);
            int type = viewAdapter.getViewType(item);
            View recycledView = viewPool.obtain(type, View.class);
            View view = viewAdapter.getView(item, recycledView, container);
            // Each tile gets the sizes from the last measure pass.
            if (view instanceof CarouselTile) {
                ((CarouselTile) view).setSize(scaledWidth, pageHeight);
            }
            container.addView(view);
            activeViews.put(position, view);
            activeTypes.put(position, type);
            return view;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Removing the entry keeps getActiveView and getViewCount limited to live pages.
            activeViews.remove(position);
            // The view is recycled under the same type it was obtained with, so the next page of
            // that type can reuse it; the items may have been replaced since.
            viewPool.recycle(activeTypes.get(position), object);
        }

        public final View getActiveView(int position) {
            return activeViews.get(position);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are built anew for new items, so none is kept with the old list's view.
            return POSITION_NONE;
        }
    }

    public final View getViewAt(int position) {
        return adapter.getActiveView(position);
    }

    public int getViewCount() {
        // Counts live pages, not items.
        return adapter.activeViews.size();
    }

    public final void refresh() {
        // Setting the adapter again makes the pager drop its pages and build them anew.
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
