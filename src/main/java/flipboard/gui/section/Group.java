/*
 * Builds one page of a section feed: a page template plus the feed items placed into its areas,
 * and carries that page across Android parcels. Small constructors make placeholder, single-item,
 * ad and pagebox-only pages. The main constructor fills the template's areas greedily: for each
 * area it scores every candidate item, mostly through scoreItem and its helpers scoreForSize and
 * measureText, and may place the section's pagebox instead. Each area's best score is added to
 * score, and -100000 marks a page that could not be filled. writeToParcel stores only ids, names
 * and JSON strings in a Bundle, and the Parcel constructor resolves them back against the user's
 * sections.
 */
package flipboard.gui.section;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;

import flipboard.app.FlipboardApplicationHelper;
import flipboard.gui.board.VastHelper;
import flipboard.gui.section.item.PostItemPhone;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.MediaFile;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SidebarGroup;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.toolbox.JavaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Group implements Parcelable {
    /**
     * Parcelable factory; every unparcelled Group goes through the Parcel constructor, so it
     * depends on the user's sections being available when restoring.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
    /**
     * Set only by the ad constructor and null everywhere else, including after unparcelling, so a
     * restored AD page has no asset.
     */
    public final FLAdManager.AdAsset adAsset;
    /**
     * The list type depends on the constructor: an immutable empty list for placeholders, an
     * immutable single-item list for single-item and ad pages, and a mutable ArrayList for
     * pagebox, parcel and filled pages.
     */
    public final List<FeedItem> items;
    public final SidebarGroup pagebox;
    public final Section section;
    public final SectionPageTemplate template;
    public final Type type;
    /**
     * Ensures at most one pagebox per page; the main constructor stops offering the pagebox to
     * later areas once this is set.
     */
    private boolean pageboxAdded;
    public GroupFranchiseMeta franchiseMeta;
    /**
     * Not written by writeToParcel, so it is always false on a restored Group; position and sticky
     * are likewise not parcelled.
     */
    transient boolean needsRefresh;
    int position;
    /**
     * Accumulated by constructors and the only numeric state kept through parcelling.
     */
    public int score;
    public boolean sticky;

    /**
     * Stored in the parcel by name and read back with valueOf, so renaming a constant breaks the
     * restoration of previously saved pages.
     */
    public enum Type {
        REGULAR,
        LOADING,
        NO_CONTENT,
        AD,
        FAVORITE_COVER
    }

    /**
     * Bounds in dp used by scoreForSize; a max of 0 (the default) means that dimension has no
     * upper bound, while a min of 0 never penalises.
     */
    static class SizeConstraints {
        public int minWidth;
        public int minHeight;
        public int maxWidth;
        public int maxHeight;
    }

    /**
     * Placeholder page with no section, no items and the default template, used for the
     * non-content types such as LOADING or NO_CONTENT.
     */
    Group(Type type) {
        this.type = type;
        this.template = Grouper.getDefaultTemplate();
        this.section = null;
        this.pagebox = null;
        this.items = Collections.emptyList();
        this.adAsset = null;
    }

    Group(Section section, SectionPageTemplate template, FeedItem primaryItem, Type type) {
        this.template = template;
        this.items = Collections.singletonList(primaryItem);
        // Each child item adds 10 to the score, so a primary item with 3 children starts the page
        // at 30.
        if (primaryItem.getItems() != null) {
            this.score += primaryItem.getItems().size() * 10;
        }
        this.section = section;
        this.pagebox = null;
        this.type = type;
        this.franchiseMeta = null;
        this.adAsset = null;
    }

    /**
     * Ad page: always type AD with exactly one item, and the only constructor that keeps an
     * adAsset.
     */
    public Group(Section section, SectionPageTemplate template, FeedItem ad, FLAdManager.AdAsset adAsset) {
        this.section = section;
        this.template = template;
        this.adAsset = adAsset;
        this.items = Collections.singletonList(ad);
        this.pagebox = null;
        this.type = Type.AD;
    }

    /**
     * Page whose only content is a synthetic "pagebox" item; its id and group id both equal the
     * pagebox groupId, which is how writeToParcel and the main constructor identify it.
     */
    Group(Section section, SidebarGroup pagebox) {
        this.template = Grouper.getDefaultTemplate();
        this.section = section;
        this.pagebox = pagebox;
        this.pageboxAdded = true;
        this.type = Type.REGULAR;
        FeedItem pageboxItem = new FeedItem();
        pageboxItem.setType("pagebox");
        pageboxItem.setId(pagebox.groupId);
        pageboxItem.setGroupId(pagebox.groupId);
        pageboxItem.setSidebarType(pagebox.getPageboxHints().type);
        this.items = new ArrayList<>(JavaUtil.asList(new FeedItem[]{pageboxItem}));
        this.adAsset = null;
    }

    /**
     * Returns true for an empty item list, so placeholder pages match any type.
     */
    public final boolean allItemsOfType(String type) {
        for (FeedItem item : this.items) {
            if (!item.isType(type)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isPageboxAdded() {
        return this.pageboxAdded;
    }

    /**
     * Reverses writeToParcel. Missing template or item ids throw, and the page type is read first,
     * so a bundle without pageType fails in Type.valueOf before the explicit check runs.
     */
    Group(Parcel in) {
        SidebarGroup sidebarGroup = null;
        this.franchiseMeta = null;
        Bundle b = in.readBundle(getClass().getClassLoader());
        String templateId = b.getString("template");
        String[] itemIds = b.getStringArray("itemIds");
        String sectionId = b.getString("sectionId");
        this.type = Type.valueOf(b.getString("pageType"));
        if (templateId == null || itemIds == null) {
            throw new IllegalArgumentException("Not enough information to unparcel group");
        }
        this.template = FlipboardApplicationHelper.INSTANCE.findTemplate(templateId);
        this.items = new ArrayList<>(itemIds.length);
        // An id not found among the user's sections still yields a bare Section built from the id;
        // only a null sectionId leaves section null, and then no items are restored at all.
        Section tempSection = FlipboardManager.instance.getUser().getSectionById(sectionId);
        if (tempSection == null && sectionId != null) {
            tempSection = new Section(sectionId, null, null, null, null, false);
        }
        this.section = tempSection;
        if (this.section != null) {
            FeedItem feedItem;
            for (String id : itemIds) {
                // Ids the section no longer holds fall back to the serialized pagebox item. The
                // key is removed after the first miss, so only one missing id can be filled from
                // it.
                feedItem = this.section.findItemById(id);
                if (feedItem == null) {
                    String pageboxItemString = b.getString("pageboxItem");
                    if (pageboxItemString != null) {
                        feedItem = JsonSerializationWrapper.fromJson(pageboxItemString, FeedItem.class);
                    }
                    b.remove("pageboxItem");
                }
                if (feedItem == null) {
                    // Any id that still cannot be resolved becomes a placeholder "post" card with
                    // title and excerpt from app string resources, so the restored item count
                    // always matches the stored id count.
                    FeedItem errorCard = new FeedItem("post");
                    errorCard.setTitle(FlipboardApplicationHelper.INSTANCE.getAppContext().getString(2131428188));
                    errorCard.setStrippedExcerptText(FlipboardApplicationHelper.INSTANCE.getAppContext().getString(2131427979));
                    feedItem = errorCard;
                }
                this.items.add(feedItem);
            }
        }
        this.score = b.getInt("score");
        String pageboxString = b.getString("pagebox");

        if (pageboxString != null) {
            // Expects the string that writeToParcel produced with pagebox.toString() to be
            // parseable as JSON for SidebarGroup.
            sidebarGroup = JsonSerializationWrapper.fromJson(pageboxString, SidebarGroup.class);
        }
        this.pagebox = sidebarGroup;
        Bundle franchiseMetaBundle = b.getBundle("franchiseMeta");
        if (franchiseMetaBundle != null) {
            this.franchiseMeta = GroupFranchiseMeta.fromBundle(franchiseMetaBundle);
        }
        this.adAsset = null;
    }

    // Scores how well the item fits into the given template area; higher is better.
    static int scoreItem(int availableWidth, int availableHeight, SectionPageTemplate.Area area, Section section, FeedItem item, boolean isPortrait, StringBuilder reason) {
        // Starts true and is cleared below when the area is not full-bleed for the current
        // orientation; only the image and post branches read it.
        boolean bigImageExists = true;
        float itemProminence = item.getProminence();
        float mult = 1.0f;
        String columnType = section.getProminenceStyle();
        // Native ads, video, section and audio items keep their own prominence and a multiplier of
        // 1. For other items a section prominence style overrides the item's value, and the
        // multiplier maps prominence to an area scale: 0.3 gives 2 - 0.6 = 1.4, 0.5 gives 1.0 and
        // 0.6 gives 0.9. Lower prominence therefore makes the area look larger.
        if (!item.isNativeAd() && !item.isVideo() && !item.isSection() && !item.isAudio()) {
            if (columnType != null) {
                if (columnType.equals(Section.PROMINENCE_STYLE_LOW)) {
                    itemProminence = 0.3f;
                } else if (columnType.equals(Section.PROMINENCE_STYLE_HIGH)) {
                    itemProminence = 0.6f;
                }
            }
            mult = itemProminence > 0.5f ? 1.5f - itemProminence : 2.0f - (2.0f * itemProminence);
        }
        float areaWidth = area.getWidth(isPortrait);
        float areaHeight = area.getHeight(isPortrait);
        float density = FlipboardApplicationHelper.INSTANCE.getAppResources().getDisplayMetrics().density;
        // Area fractions times container pixels, times the multiplier, then to dp. For example,
        // 1080 px × 0.5 = 540, × 1.4 = 756 px, and at density 3 that is 252 dp.
        int areaWidthPixelsScaled = (int) ((int) (availableWidth * areaWidth) * mult);
        int areaHeightPixelsScaled = (int) (mult * (int) (availableHeight * areaHeight));
        int areaWidthDp = (int) (areaWidthPixelsScaled / density);
        int areaHeightDp = (int) (areaHeightPixelsScaled / density);
        // A zero-size or negative area is rejected outright, before any type-specific scoring.
        if (areaWidthDp <= 0 || areaHeightDp <= 0) {
            return -50000;
        }
        float areaRatio = (float) areaWidthPixelsScaled / areaHeightPixelsScaled;
        int out = 0;
        // Uses the whole container height, not the area, so every item on a short screen gets the
        // same penalty: 250 dp gives -1000 - 25 × 10 = -1250.
        int itemHeight = (int) (availableHeight / density);
        if (itemHeight < 275) {
            out = -1000 - (275 - itemHeight) * 10;
        }
        if (isPortrait) {
            if (!area.getFullBleedPortrait()) {
                bigImageExists = false;
            }
        } else if (!area.getFullBleedLandscape()) {
            bigImageExists = false;
        }
        DisplayMetrics displayMetrics = FlipboardApplicationHelper.INSTANCE.getAppResources().getDisplayMetrics();
        // Round-ups get a size score added here and still fall through to the type branches below.
        if (item.isRoundUp()) {
            out += scoreForSize(areaWidthDp, areaHeightDp, new SizeConstraints() {
                {
                    this.minWidth = 320;
                    this.minHeight = 480;
                }
            }, item.getType());
        }
        FeedItem attribution = item.getCaptionItem();
        boolean hasAttribution = false;
        // Attribution counts only when the caption has text and the item's own prominence is at
        // least 0.5; the section-style override above is not applied here.
        if (!(attribution == null || attribution.getText().isEmpty())) {
            hasAttribution = item.getProminence() >= 0.5f;
        }
        // Status items prefer landscape areas, getting +200 above a 1.2 width/height ratio and
        // -200 below 0.8. An empty body falls back to the first URL so link-only statuses can
        // still be measured.
        if (item.isStatus()) {
            if (areaRatio > 1.2f) {
                out += 200;
            }
            if (areaRatio < 0.8f) {
                out -= 200;
            }
            FeedItem original = item.findOriginal();
            String plainTextBody = original.getPlainText();
            if ((plainTextBody == null || plainTextBody.length() == 0) && original.getUrls() != null
                    && !original.getUrls().isEmpty()) {
                plainTextBody = original.getUrls().get(0);
            }
            if (plainTextBody != null) {
                Pair<Integer, Integer> bodySize = measureText(plainTextBody, areaWidthDp, 2131689962);
                // measureText returns the char-width estimate first and the font-height estimate
                // second; both are width × height products in dp, not plain heights.
                int bodyHeight = bodySize.first;
                int bodyPixelHeight = bodySize.second;
                // Fixed dp reserves for header chrome, a retweet line and a double-chin footer
                // come off the area height before counting lines.
                int heightAvailable = areaHeightDp - 50;
                if (original.hasRetweetAttribution()) {
                    heightAvailable -= 15;
                }
                heightAvailable -= 60;
                if (item.hasDoubleChinAttribution()) {
                    heightAvailable -= 90;
                }
                int attributionHeight = 0;
                int captionHeight = 0;
                if (hasAttribution) {
                    Pair<Integer, Integer> attributionSize = measureText(attribution.getText(), areaWidthDp, 2131689964);
                    attributionHeight = attributionSize.first;
                    captionHeight = attributionSize.second;
                }
                // Because of operator precedence, only the scaled dimension is doubled before the
                // subtraction, and the result is floored at 1 so the divisions below have a
                // positive width × lines term.
                int lineCount = Math.max((int) (heightAvailable - FlipboardApplicationHelper.INSTANCE.getAppResources().getDimensionPixelSize(2131689559) / density * 2.0f), 1);
                float percentageFilled = areaWidthDp * lineCount / (captionHeight + bodyPixelHeight);
                // Heavily underfilled areas are penalised. A ratio of 10 gives -10 × 10^1.1 ≈
                // -125, and the ratio is capped at 100, so the largest penalty is about -1584.
                if (percentageFilled >= 4.0f) {
                    out += (int) (-10.0 * Math.pow(Math.min(percentageFilled, 100.0f), 1.1));
                }
                float totalPercentageFilled = ((float) attributionHeight + bodyHeight) / (areaWidthDp * lineCount);
                // Text expected to fill more than 80% of the lines costs 1500 per unit of fill, so
                // exactly full gives -1500.
                if (totalPercentageFilled > 0.8) {
                    out = (int) (totalPercentageFilled * -1500.0f) + out;
                }
            } else {
                // A status with neither text nor a URL is effectively unplaceable.
                out -= 10000;
            }
        } else if (item.isImage()) {
            // Image items lose area height for a footer and for estimated title and caption lines.
            // Each line holds about 1.8 × width / text size characters, and each line costs one
            // text size of height.
            if (item.hasDoubleChinAttribution()) {
                areaHeightPixelsScaled = (int) (areaHeightPixelsScaled - 90.0f * density);
            }
            if (item.getStrippedTitle() != null) {
                int titleTextSize = FlipboardApplicationHelper.INSTANCE.getAppResources().getDimensionPixelSize(FlipboardApplicationHelper.INSTANCE.isTablet() ? 2131689581 : 2131689964);
                areaHeightPixelsScaled -= titleTextSize * (int) Math.ceil((float) item.getStrippedTitle().length()
                        / (int) (1.8 * areaWidthPixelsScaled / titleTextSize));
            }
            if (item.getPrimaryItem().getPlainText() != null) {
                int captionTextSize = FlipboardApplicationHelper.INSTANCE.getAppResources().getDimensionPixelSize(2131689688);
                areaHeightPixelsScaled -= captionTextSize * (int) Math.ceil((float) item.getPrimaryItem().getPlainText().length()
                        / (int) (1.8 * areaWidthPixelsScaled / captionTextSize));
            }
            // A full-bleed-capable image earns +250 and gets 54 dp of height back, so desiredRatio
            // below reflects the adjusted height.
            if (bigImageExists && item.canShowFullBleedImage(areaWidth, areaHeight)) {
                out += 250;
                areaHeightPixelsScaled = (int) (areaHeightPixelsScaled + 54.0f * density);
            }
            Image avail = item.getAvailableImage();
            float desiredRatio = (float) areaWidthPixelsScaled / areaHeightPixelsScaled;
            float imageWidth = 0.0f;
            float imageHeight = 0.0f;
            if (avail != null) {
                imageWidth = (float) avail.getOriginal_width();
            }
            if (avail != null) {
                imageHeight = (float) avail.getOriginal_height();
            }
            // An image with a missing dimension is treated as 480×320, so it is scored by ratio
            // rather than taking the no-image penalty.
            if (avail != null && (avail.getOriginal_width() == 0 || avail.getOriginal_height() == 0)) {
                imageWidth = 480.0f;
                imageHeight = 320.0f;
            }
            int imageScore;
            if (imageWidth > 0.0f && imageHeight > 0.0f) {
                int ratioScore = 0;
                // The image ratio minus the area ratio. For a 1.5 image in a 1.0 area, the
                // difference is 0.5: -50 / 0.5 = -100, then +100 / 0.5 = 200, for 100 in total.
                // For a 0.5 image in a 1.0 area, the difference is -0.5, giving -600 / 0.5 =
                // -1200, so images too tall for the area are punished hardest.
                float ratio = (imageWidth / imageHeight) - desiredRatio;
                if (ratio > 0.2) {
                    ratioScore = (int) (-50.0 / Math.max(0.07, 1.0f - ratio));
                }
                if (ratio < -0.07) {
                    ratioScore += (int) (-600.0 / Math.max(0.01, ratio + 1.0f));
                } else {
                    ratioScore += (int) (100.0 / Math.max(0.07, ratio));
                }
                float widthMultiplier = areaWidthPixelsScaled / imageWidth;
                float heightMultiplier = areaHeightPixelsScaled / imageHeight;
                // Upscaling by more than 3x costs 100 per unit of the larger multiplier, on top of
                // the ratio score.
                if (widthMultiplier > 3.0f && widthMultiplier > heightMultiplier) {
                    imageScore = (int) (-100.0f * widthMultiplier + ratioScore);
                } else if (heightMultiplier > 3.0f) {
                    imageScore = (int) (heightMultiplier * -100.0f + ratioScore);
                } else {
                    imageScore = ratioScore;
                }
            } else {
                // With no usable image, the penalty grows with the area: a 900×600 px area gives
                // -1800.
                imageScore = Math.max(areaWidthPixelsScaled, areaHeightPixelsScaled) * -2;
            }
            out = imageScore + out;
        } else if (item.isPost()) {
            // Posts start at +150 and gain +100 for full bleed. Title, excerpt and image sizes
            // below are all estimated as dp² areas, so they can be compared with width × height.
            Image img = item.getAvailableImage();
            out += 150;
            if (bigImageExists && item.canShowFullBleedImage(areaWidth, areaHeight)) {
                out += 100;
            }
            int titleHeight = 0;
            int maxTitleHeight = 0;
            if (item.getStrippedTitle() != null) {
                int titleFontWidthPixel = (int) (FlipboardApplicationHelper.INSTANCE.getAppResources().getDimensionPixelSize(2131689957) / density);
                int maxTitleFontWidthPixel = (int) (FlipboardApplicationHelper.INSTANCE.getAppResources().getDimensionPixelSize(FlipboardApplicationHelper.INSTANCE.isTablet() ? 2131689959 : 2131689960) / density);
                // Lines are title length divided by about 1.8 × width / font size characters,
                // rounded up, then multiplied by width × font size and the font scale.
                titleHeight = (int) ((int) Math.ceil((float) item.getStrippedTitle().length() / (int) (1.8 * areaWidthDp / titleFontWidthPixel)) * areaWidthDp
                        * titleFontWidthPixel * displayMetrics.scaledDensity / density);
                maxTitleHeight = (int) ((int) Math.ceil((float) item.getStrippedTitle().length() / (int) (1.8 * areaWidthDp / maxTitleFontWidthPixel)) * areaWidthDp
                        * maxTitleFontWidthPixel * displayMetrics.scaledDensity / density);
            }
            String excerpt = item.getStrippedExcerptText();
            if (excerpt == null) {
                excerpt = item.getPrimaryItem().getPlainText();
            }
            int excerptMaxHeight;
            int excerptHeight;
            if (excerpt != null) {
                int lineHeight = (int) (FlipboardApplicationHelper.INSTANCE.getAppResources().getDimensionPixelSize(2131689954) / density);
                excerptHeight = (int) (lineHeight
                        * ((int) Math.ceil((float) excerpt.length() / (int) (1.8 * areaWidthDp / lineHeight)) * areaWidthDp)
                        * displayMetrics.scaledDensity / density);
                int maxLineHeight = (int) (FlipboardApplicationHelper.INSTANCE.getAppResources().getDimensionPixelSize(2131689580) / density);
                // The excerpt cap is 2 lines on non-tablets when there is an image, and 5 lines
                // otherwise. It is also limited by how many max-size lines fit the width.
                int maxLines = !FlipboardApplicationHelper.INSTANCE.isTablet() && img != null ? 2 : 5;
                excerptMaxHeight = (int) (Math.min(maxLines, (int) (1.8 * areaWidthDp / maxLineHeight)) * maxLineHeight * areaWidthDp
                        * displayMetrics.scaledDensity / density);
            } else {
                excerptMaxHeight = 0;
                excerptHeight = 0;
            }
            int contentArea = titleHeight + excerptHeight;
            // The image counts only above 0.25 prominence and with valid dimensions. Its width is
            // capped at twice the original, and the height follows the aspect ratio.
            if (img != null && img.hasValidDimensions() && itemProminence > 0.25f) {
                int imageMaxWidth = Math.min(areaWidthPixelsScaled, img.getOriginal_width() * 2);
                contentArea += (int) ((double) imageMaxWidth / img.getOriginal_width()
                        * img.getOriginal_height() * imageMaxWidth / density / density);
            }
            boolean hasWrapperAttribution = itemProminence >= 0.5f && item.getPrimaryItem() != item;
            boolean needsFooterSpace = item.hasDoubleChinAttribution() || hasWrapperAttribution;
            int yInset;
            int captionHeight;
            // Footer reserves apply only on phones with a double-chin or wrapper attribution,
            // where they shrink the usable height by 100, 80 and 140 dp. The attribution's
            // measured size then feeds the fill and too-small checks.
            if (!FlipboardApplicationHelper.INSTANCE.isPhone() || !needsFooterSpace) {
                yInset = 0;
                captionHeight = 0;
            } else {
                areaHeightDp -= 100;
                if (item.hasDoubleChinAttribution()) {
                    areaHeightDp -= 80;
                }
                if (item.hasServiceItem() && !JavaUtil.isNullOrEmpty(item.getPrimaryItem().getPlainText())) {
                    areaHeightDp -= 140;
                }
                if (hasAttribution) {
                    Pair<Integer, Integer> attributionSize = measureText(attribution.getText(), areaWidthDp, 2131689964);
                    yInset = attributionSize.first;
                    captionHeight = attributionSize.second;
                } else {
                    yInset = 0;
                    captionHeight = 0;
                }
            }
            // Area divided by content. Values of 1 or more mean the content leaves space unused
            // and cost 500 per extra unit, capped at 18 units (-9000). For example, 3.0 costs
            // -1000. Height eaten by the footer reserves always costs -100000.
            float percentFilled = areaWidthDp * areaHeightDp / ((float) captionHeight + contentArea);
            if (areaHeightDp <= 0) {
                out -= 100000;
            } else if (percentFilled >= 1.0f) {
                out = (int) (Math.min(percentFilled - 1.0f, 18.0f) * -500.0f) + out;
            } else {
                // When content overflows, the check switches to maximum title and excerpt sizes
                // plus a fixed image allowance in dp² (87500 on tablets, 55000 otherwise).
                float tooSmallArea = maxTitleHeight + excerptMaxHeight;
                if (item.getImageUrl() != null && itemProminence > 0.25f) {
                    if (FlipboardApplicationHelper.INSTANCE.isTablet()) {
                        tooSmallArea += 87500.0f;
                    } else {
                        tooSmallArea += 55000.0f;
                    }
                }
                float percentageTooSmall = (tooSmallArea + yInset) / (areaWidthDp * areaHeightDp);
                // At 50% or more of the area, the penalty steepens: 1.0 gives -100 / 0.3 ≈ -333,
                // and from 1.25 upward the divisor is clamped at 0.01, giving -10000.
                if (percentageTooSmall >= 0.5) {
                    out += (int) (-100.0 / Math.max(1.5 - percentageTooSmall * 1.2, 0.01));
                    new StringBuilder("tooSmall(").append(percentageTooSmall).append(")");
                }
            }
        } else if (item.isVideo()) {
            // Video, audio, section and rate-me items are scored purely on dp size against fixed
            // bounds. The section minimum height is taller on tablets.
            out += scoreForSize(areaWidthDp, areaHeightDp, new SizeConstraints() {
                {
                    this.minWidth = 325;
                    this.minHeight = 400;
                    this.maxWidth = 450;
                    this.maxHeight = 600;
                }
            }, item.getType());
        } else if (item.isAudio()) {
            out += scoreForSize(areaWidthDp, areaHeightDp, new SizeConstraints() {
                {
                    this.minWidth = 300;
                    this.minHeight = 450;
                    this.maxWidth = 450;
                    this.maxHeight = 600;
                }
            }, item.getType());
        } else if (item.isSection()) {
            out += scoreForSize(areaWidthDp, areaHeightDp, new SizeConstraints() {
                {
                    this.minWidth = 300;
                    this.minHeight = FlipboardApplicationHelper.INSTANCE.isTablet() ? 500 : 450;
                    this.maxWidth = 450;
                    this.maxHeight = 600;
                }
            }, item.getType());
        } else if (item.isNativeAd()) {
            // The score is replaced rather than added to: the referred item is scored from scratch
            // plus 100, so the container and round-up penalties above are dropped. Heights below
            // 290 dp then cost 50 per dp.
            out = scoreItem(availableWidth, availableHeight, area, section, item.getRefersTo(), isPortrait, reason) + 100;
            if (areaHeightDp < 290) {
                out += (areaHeightDp - 290) * 50;
            }
        } else if (item.isRateMe()) {
            out += scoreForSize(areaWidthDp, areaHeightDp, new SizeConstraints() {
                {
                    this.minWidth = 360;
                    this.minHeight = 310;
                    this.maxWidth = 600;
                    this.maxHeight = 380;
                }
            }, item.getType());
        } else if (item.isVideoAd()) {
            // The default bounds are used when there is no VAST or no media file to pick.
            SizeConstraints screenSize = new SizeConstraints() {{
                this.minWidth = 300;
                this.minHeight = 450;
                this.maxWidth = 450;
                this.maxHeight = 600;
            }};
            if (item.getVAST() != null) {
                MediaFile mediaFile = VastHelper.pickMediaFile(VastHelper.getVast(item));
                if (mediaFile != null) {
                    screenSize.minWidth = Math.min(areaWidthDp, 300);
                    screenSize.maxWidth = Math.min(areaWidthDp, 450);
                    // With a media file, the height bounds follow its aspect at the area width.
                    // For example, 640×360 media at 400 dp wide gives a minHeight of 225 and a
                    // maxHeight of 375, and the widths are capped at the area width.
                    screenSize.minHeight = (mediaFile.getHeight() * areaWidthDp) / mediaFile.getWidth();
                    screenSize.maxHeight = ((mediaFile.getHeight() * areaWidthDp) / mediaFile.getWidth()) + 150;
                }
            }
            out += scoreForSize(areaWidthDp, areaHeightDp, screenSize, item.getType());
        } else {
            // Unknown item types get a large penalty rather than being excluded, so they are
            // chosen only when nothing else fits.
            out -= 10000;
        }
        return out;
    }

    /**
     * Base 150 per call. Each dimension costs 500 per dp below its minimum but only 50 per dp
     * above its maximum, if one is set. A 300dp width against a video minimum of 325 gives 150 -
     * 12500 = -12350, while 500dp against a maximum of 450 gives -2350.
     */
    private static int scoreForSize(int availableWidth, int availableHeight, SizeConstraints constraints, String prefix) {
        new StringBuilder().append(prefix).append("-base");
        int score = 150;
        if (availableWidth < constraints.minWidth) {
            score = 150 + (500 * (availableWidth - constraints.minWidth));
        } else if (constraints.maxWidth > 0 && availableWidth > constraints.maxWidth) {
            score += 50 * (constraints.maxWidth - availableWidth);
        }
        if (availableHeight < constraints.minHeight) {
            score += 500 * (availableHeight - constraints.minHeight);
        } else if (constraints.maxHeight > 0 && availableHeight > constraints.maxHeight) {
            score += 50 * (constraints.maxHeight - availableHeight);
        }
        return score;
    }

    @Override
    public String toString() {
        // Debug text: template name, franchise item id or "none", then each item numbered from 1
        // with its type, debug description and id.
        StringBuilder b = new StringBuilder(this.template.getName());
        b.append("franchise: ").append(franchiseMeta != null ? franchiseMeta.groupItem.getId() : "none");
        int i = 0;
        for (FeedItem item : this.items) {
            b.append("\tItem ").append(i + 1).append(": ");
            b.append(item.getType());
            b.append(", ");
            b.append(ItemDisplayUtil.getDebugDescription(item));
            b.append(", ");
            b.append(item.getId());
            i++;
        }
        return b.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Everything goes into one Bundle whose keys must match those read by the Parcel
        // constructor.
        Bundle b = new Bundle();
        b.putString("template", this.template.getName());
        String[] itemIds = new String[this.items.size()];
        int i = 0;
        // Null items and items with a null type are skipped without advancing i, so any such items
        // leave trailing null slots in itemIds.
        for (FeedItem item : this.items) {
            if (item != null) {
                if (item.getType() != null) {
                    itemIds[i] = item.getId();
                    if (item.isPagebox()) {
                        // A single key holds the pagebox item, so only the last pagebox item in
                        // the list is kept.
                        b.putString("pageboxItem", item.toString());
                    }
                    i++;
                }
            }
        }
        b.putStringArray("itemIds", itemIds);
        b.putInt("score", this.score);
        if (this.section != null) {
            // Only the remote id is stored. Restoring looks the section up in the current user's
            // sections, or builds a bare one from this id.
            b.putString("sectionId", this.section.meta.getRemoteid());
        }
        if (this.pagebox != null) {
            b.putString("pagebox", this.pagebox.toString());
        }
        if (this.franchiseMeta != null) {
            // Nested Bundle read back by GroupFranchiseMeta.fromBundle; key names have to stay in
            // step with that reader.
            GroupFranchiseMeta meta = this.franchiseMeta;
            Bundle franchiseMetaBundle = new Bundle();
            franchiseMetaBundle.putString("franchiseGroupItemId", meta.groupItem.getId());
            franchiseMetaBundle.putString("franchiseGroupItemSectionId", meta.groupItem.getSectionID());
            franchiseMetaBundle.putString("title", meta.title);
            franchiseMetaBundle.putString("footerTitle", meta.footerTitle);
            franchiseMetaBundle.putString("remoteid", meta.remoteId);
            franchiseMetaBundle.putInt("pageInFranchise", meta.pageInFranchise);
            franchiseMetaBundle.putInt("totalPagesInFranchise", meta.totalPagesInFranchise);
            b.putBundle("franchiseMeta", franchiseMetaBundle);
        }
        b.putString("pageType", this.type.name());
        dest.writeBundle(b);
    }

    final void setFranchiseMeta(GroupFranchiseMeta metaData) {
        this.franchiseMeta = metaData;
    }

    /**
     * Estimates a text block as width × height in dp for the given dimension resource. It assumes
     * about width / size / 0.8 characters per line. For example, 300 dp wide with a 15 dp font
     * gives 25 characters per line, so 60 characters need 3 lines, and at font scale 1 the result
     * is 15 × 3 × 300 = 13500. The first value uses a fixed char-width dimension and the second
     * uses the given one.
     */
    private static Pair<Integer, Integer> measureText(CharSequence text, int areaWidthDp, int attrResId) {
        Resources res = FlipboardApplicationHelper.INSTANCE.getAppResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        float density = dm.density;
        int fontPixelHeight = (int) (res.getDimensionPixelSize(attrResId) / density);
        int charWidthPixel = (int) (res.getDimensionPixelSize(2131689982) / density);
        int fontLineCount = Math.max((int) Math.ceil((float) text.length() / (int) ((float) areaWidthDp / fontPixelHeight / 0.8f)), 1);
        int charLineCount = Math.max((int) Math.ceil((float) text.length() / (int) ((float) areaWidthDp / charWidthPixel / 0.8f)), 1);
        int fontHeight = (int) (fontPixelHeight * (fontLineCount * areaWidthDp) * dm.scaledDensity / density);
        int charHeight = (int) (charWidthPixel * (charLineCount * areaWidthDp) * dm.scaledDensity / density);
        return new Pair<>(charHeight, fontHeight);
    }

    /**
     * Greedy fill: areas are taken in template order, and each gets the highest-scoring unused
     * candidate or the pagebox. The chosen score is added to this.score, and filling stops with
     * -100000 if an area finds no candidate.
     */
    public Group(Section section, SectionPageTemplate template, List<FeedItem> availableItems, SidebarGroup pagebox, boolean groupIsPortrait, int containerWidth, int containerHeight, boolean groupMustHaveColumnFill) {
        this.template = template;
        this.section = section;
        this.adAsset = null;
        // Pageboxes with no hints or unsupported hint types are dropped.
        if (pagebox != null && (pagebox.getPageboxHints() == null || !ItemUtil.SUPPORTED_PAGEBOX_TYPES.contains(pagebox.getPageboxHints().type))) {
            pagebox = null;
        }
        this.pagebox = pagebox;
        this.type = Type.REGULAR;
        this.franchiseMeta = null;
        this.items = new ArrayList<>(20);
        // Ids already placed, checked so the same item cannot fill two areas; tweets in the tweet
        // list are added here too.
        Set<String> usedItemIds = new HashSet<>(this.items.size());
        List<SectionPageTemplate.Area> areas = new ArrayList<>(template.getAreas(groupIsPortrait));

        int numItemsToPick = areas.size();
        int areaIndex = 0;
        if (template.getTweetList()) {
            // Six tweets scaled by density over font density, so 6 at normal font scale and 4 at
            // scale 1.5. Only the first 3 × needed items are scanned, so scattered statuses may
            // not qualify.
            int numTweetsNeeded = (int) ((6.0f * FlipboardApplicationHelper.INSTANCE.getAppResources().getDisplayMetrics().density) / FlipboardApplicationHelper.INSTANCE.getAppResources().getDisplayMetrics().scaledDensity);
            ArrayList<FeedItem> tweets = new ArrayList<>(numTweetsNeeded);
            int availableItemCount = availableItems.size();
            int startIndex = 0;
            while (true) {
                if (!(tweets.size() < numTweetsNeeded && startIndex < numTweetsNeeded * 3 && startIndex < availableItemCount)) {
                    break;
                }
                FeedItem tweet = availableItems.get(startIndex);
                if (tweet != null && tweet.isStatus()) {
                    tweets.add(tweet);
                }
                startIndex++;
            }
            if (tweets.size() >= numTweetsNeeded) {
                // Check to make sure we actually have the minimum number of tweets for this tweet list.
                for (FeedItem tweet : tweets) {
                    usedItemIds.add(tweet.getId());
                }
                this.score += tweets.size() * 1000;
                // Fill the first item with a list of tweets.
                numItemsToPick = (areas.size() - 1) + tweets.size();
                FeedItem tweetsList = new FeedItem();
                tweetsList.setType("list");
                tweetsList.setReferredByItems(tweets);
                this.items.add(tweetsList);
                // Area 0 now holds the tweet list, so area-by-area picking starts at the second
                // area.
                areaIndex = 1;
            }
        }

        // Candidates are only a prefix of availableItems, as long as the number of slots to fill,
        // so items further down are never considered for this page.
        List<FeedItem> availableItemsToPick = availableItems.subList(0, Math.min(numItemsToPick, availableItems.size()));
        while (areaIndex < areas.size()) {
            SectionPageTemplate.Area area = areas.get(areaIndex);
            FeedItem bestItem = null;
            int bestChoiceScore = Integer.MIN_VALUE;
            // With column fill, area k may only take the item at index k (n becomes k + 1), which
            // keeps the feed order. Otherwise every candidate competes for every area.
            int itemIndex = groupMustHaveColumnFill ? areaIndex : 0;
            int n = groupMustHaveColumnFill ? Math.min(areaIndex + 1, availableItemsToPick.size()) : availableItemsToPick.size();
            for (int i = groupMustHaveColumnFill ? areaIndex : 0; i < n; i++) {
                FeedItem item = availableItemsToPick.get(i);
                // Albums, groups, nulls and already-used ids are skipped but still advance
                // itemIndex, which always equals i.
                if (item != null && !item.isAlbum() && !item.isGroup() && !usedItemIds.contains(item.getId())) {
                    int scoreForItem = 0;
                    if (areas.size() == 1 && item.getPinnedNotification()) {
                        scoreForItem = -50000;
                    }
                    // Numbered sections, and sections with one specific partner id, pay -10000 for
                    // taking an item out of its feed position. Numbered sections skip scoreItem
                    // entirely, so for them position is the main factor.
                    if ((section.getMeta().getNumbered() || (section.getPartnerId() != null && section.getPartnerId().equals("nytimes"))) && areaIndex != itemIndex) {
                        scoreForItem += -10000;
                    }
                    if (!section.getMeta().getNumbered()) {
                        scoreForItem += scoreItem(containerWidth, containerHeight, area, section, item, groupIsPortrait, null);
                    }
                    // On phones with more than one area, image-heavy items are steered to the top.
                    // Templates with 4 or more areas cost -500, a short second area or any later
                    // area costs -10000, and the first area of smaller templates gains +100. Posts
                    // count as image-heavy only when the phone layout would be full bleed or
                    // image-top.
                    if (areas.size() > 1 && FlipboardApplicationHelper.INSTANCE.isPhone()) {
                        boolean imageHeavy = false;
                        if (item.isImage() || item.isVideo() || item.isAudio()) {
                            imageHeavy = true;
                        } else if (item.isPost()) {
                            boolean soloItemInRow = area.getY(groupIsPortrait) == 0.0f && area.getWidth(groupIsPortrait) == 1.0f && areas.size() >= 3;
                            boolean fullBleed = (area.getFullBleedPortrait() || item.getWantsFullPage()) && item.canShowFullBleedImage(area.getWidth(), area.getHeight());
                            PostItemPhone.Layout layout = PostItemPhone.chooseLayout((int) (containerWidth * area.getWidth()), (int) (containerHeight * area.getHeight()), item, fullBleed, soloItemInRow, false);
                            if (layout == PostItemPhone.Layout.FULL_BLEED || layout == PostItemPhone.Layout.IMAGE_TOP) {
                                imageHeavy = true;
                            }
                        }
                        if (imageHeavy) {
                            if (areas.size() >= 4) {
                                scoreForItem += -500;
                            } else if (areaIndex == 1 && area.getHeight() < 0.33f) {
                                scoreForItem += -10000;
                            } else if (areaIndex > 1) {
                                scoreForItem += -10000;
                            }
                            if (areas.size() < 4 && areaIndex == 0) {
                                scoreForItem += 100;
                            }
                        }
                    }
                    // Strictly greater scores win, so on a tie the earlier item in feed order is
                    // kept.
                    if (bestItem == null || bestChoiceScore < scoreForItem) {
                        bestChoiceScore = scoreForItem;
                        bestItem = item;
                    }
                }
                itemIndex++;
            }
            // Until placed, the pagebox competes in every area. It starts at 20000, is set to
            // -10000 in the left column and gains +20000 at the right edge. For example, a
            // right-column area 400×600 dp for a "pageboxList" scores 40000 with no size penalty.
            if (!(this.pagebox == null || this.pageboxAdded)) {
                int scoreForPagebox = 20000;

                if (area.getX() == 0.0f) {
                    scoreForPagebox = -10000;
                    // penalize using pagebox for first item
                }

                if ((double) (area.getX() + area.getWidth()) > 0.95d) {
                    scoreForPagebox = scoreForPagebox + 20000;
                }

                Resources res = FlipboardApplicationHelper.INSTANCE.getAppResources();
                int widthDp = (int) ((((float) containerWidth) * area.getWidth()) / res.getDisplayMetrics().density);
                int heightDp = (int) ((((float) containerHeight) * area.getHeight()) / res.getDisplayMetrics().density);
                if (this.pagebox.getPageboxHints().type.equals("pageboxList")) {
                    if (widthDp < 300) {
                        scoreForPagebox -= 30000;
                    }
                    if (widthDp > 500) {
                        scoreForPagebox -= 30000;
                    }
                    if (heightDp < 500) {
                        scoreForPagebox += -60000;
                    }
                    if (heightDp > 900) {
                        scoreForPagebox += -10000;
                    }
                } else {
                    // Non-list pageboxes are judged on area alone and are penalised outside 150000
                    // to 450000 dp², for example below about 390×390 dp.
                    int areaSizeDp = heightDp * widthDp;
                    if (areaSizeDp < 150000) {
                        scoreForPagebox += -50000;
                    } else if (areaSizeDp > 450000) {
                        scoreForPagebox = -50000 + scoreForPagebox;
                    }
                }
                // It must strictly beat the best item. Winning creates the synthetic pagebox item
                // and blocks the pagebox from later areas.
                if (scoreForPagebox > bestChoiceScore) {
                    bestChoiceScore = scoreForPagebox;
                    bestItem = new FeedItem();
                    bestItem.setType("pagebox");
                    bestItem.setId(this.pagebox.groupId);
                    bestItem.setGroupId(this.pagebox.groupId);
                    bestItem.setSidebarType(this.pagebox.getPageboxHints().type);
                    this.pageboxAdded = true;
                }
            }
            // An area with no candidate aborts the fill, so items keeps only the areas filled so
            // far.
            if (bestItem == null) {
                this.score = -100000;
                return;
            }
            // Each area's score is floored at -100000, so a single very poor area cannot drive the
            // total arbitrarily low.
            this.score = Math.max(-100000, bestChoiceScore) + this.score;
            this.items.add(bestItem);
            usedItemIds.add(bestItem.getId());
            areaIndex++;
        }
    }
}
