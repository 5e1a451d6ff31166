package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.json.JsonSerializable;
import flipboard.service.User;
import flipboard.toolbox.HttpUtil;
import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * One feed item: an article, image, video, status, album, section link, group of items... with
 * its render hints and social state. Field names are the JSON property names.
 */
public class FeedItem extends JsonSerializable {

    public static final String TYPE_SECTION = "section";
    public static final String TYPE_RATE_ME = "rateMe";

    /** Why an ad item is shown ("Sponsored"...). */
    public static class Reason {
        public String text;
    }

    /** Told when the comments, likes or shares of an item change. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    private String id;
    private String type;
    private String title;
    private String text;
    private String excerptText;
    private String description;
    private String sourceURL;
    private String sourceDomain;
    private String socialId;
    private String service;
    private String userid;
    private String authorDisplayName;
    private Image authorImage;
    private long dateCreated;
    private Image image;
    private Image posterImage;
    private String h264URL;
    private String customizerVideoUrl;
    private List<FeedItem> items;
    private FeedItem refersTo;
    private List<FeedSectionLink> sectionLinks;
    private boolean canReply;
    private boolean canLike;
    private boolean canShareLink;
    private boolean isLiked;
    private String groupType;
    private FeedItemRenderHints groupRenderHints;
    private String rssText;
    private String rssBaseURL;
    private String feedTitle;
    private String rssCustomClasses;
    private TocSection section;
    private String sectionID;
    private List<String> urls;
    private float prominence;
    private String backgroundColor;
    private String textColor;
    private boolean pinnedNotification;
    private boolean wantsFullPage;
    private boolean preselected;
    private String groupId;
    private FeedItemRenderHints itemRenderHints;
    // ad items
    private String impressionValue;
    private String clickValue;
    private List<String> clickTrackingUrls;
    private Reason reason;
    private String cta_text;
    private String callToActionText;
    private Vast vast;
    private List<OverlayCustomizations> overlayCustomizations;
    private String sidebarType;

    // Set by the client while grouping; not part of the JSON (they point back up the tree).
    private transient FeedItem parentGroup;
    /** The ad that carried this item; set by the client (the ad refers back to its item). */
    private transient Ad flintAd;
    private transient List<FeedItem> referredByItems;
    /** The loaded Facebook native ad an ad item shows; Facebook's ad SDK is not part of this build, so none is. */
    private transient Object facebookNativeAd;
    private transient String strippedExcerptText;
    private transient List<CommentaryChangedObserver> observers;
    private transient Lazy<String> plainText;
    private transient Lazy<String> strippedTitle;

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    /** A section item that opens the linked section. */
    public FeedItem(FeedSectionLink link) {
        this(TYPE_SECTION);
        title = link.title;
        sourceURL = link.sourceURL;
        sectionID = link.remoteid;
        sectionLinks = new ArrayList<>();
        sectionLinks.add(link);
    }

    // identity

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdString() {
        return id;
    }

    /** The id of the section this item opens or belongs to. */
    public String getSectionID() {
        return section != null && section.remoteid != null ? section.remoteid : sectionID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isType(String type) {
        return type != null && type.equals(this.type);
    }

    public boolean isSectionCover() {
        return isType("sectionCover");
    }

    public boolean isStoryBoard() {
        return isGroup() && "storyboard".equals(groupType);
    }

    public boolean isRoundUp() {
        return isType("roundup");
    }

    public boolean isStatus() {
        return isType("status");
    }

    public boolean isVideo() {
        return isType("video");
    }

    public boolean isImage() {
        return isType("image");
    }

    public boolean isPost() {
        return isType("post");
    }

    public boolean isPromotedAction() {
        return isType("promotedAction");
    }

    public boolean isAlbum() {
        return isType("album");
    }

    public boolean isAudio() {
        return isType("audio");
    }

    public boolean isSection() {
        return isType(TYPE_SECTION);
    }

    public boolean isActivityItem() {
        return isType("activity");
    }

    public boolean isNativeAd() {
        return isType("nativeAd");
    }

    public boolean isRateMe() {
        return isType(TYPE_RATE_ME);
    }

    public boolean isVideoAd() {
        return isType("vast");
    }

    public boolean isGroup() {
        return isType("group");
    }

    public boolean isPagebox() {
        return isType("pagebox");
    }

    /** An item (as opposed to a link to a section). */
    public boolean isItem() {
        return !isSection();
    }

    public boolean isGoogleReaderItem() {
        return "googlereader".equals(service);
    }

    // content

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        strippedTitle = null;
    }

    public String getText() {
        return text;
    }

    /** The text without markup; computed once. */
    public String getPlainText() {
        if (plainText == null) {
            plainText = LazyKt.lazy(new PlainTextLambda(this));
        }
        return plainText.getValue();
    }

    /** The title without markup; computed once. */
    public String getStrippedTitle() {
        if (strippedTitle == null) {
            strippedTitle = LazyKt.lazy(new StrippedTitleLambda(this));
        }
        return strippedTitle.getValue();
    }

    public String getStrippedExcerptText() {
        if (strippedExcerptText == null && excerptText != null) {
            strippedExcerptText = HttpUtil.stripHtml(excerptText);
        }
        return strippedExcerptText;
    }

    public void setStrippedExcerptText(String strippedExcerptText) {
        this.strippedExcerptText = strippedExcerptText;
    }

    public String getDescription() {
        return description;
    }

    public String getFeedTitle() {
        return feedTitle;
    }

    /** In seconds since the epoch. */
    public long getDateCreated() {
        return dateCreated;
    }

    public String getRssText() {
        return rssText;
    }

    public String getRssBaseURL() {
        return rssBaseURL;
    }

    public String getRssCustomClasses() {
        return rssCustomClasses;
    }

    public List<String> getUrls() {
        return urls;
    }

    public float getProminence() {
        return prominence;
    }

    // source and author

    public String getSourceDomain() {
        return sourceDomain;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public FeedSectionLink getAuthorSectionLink() {
        return findSectionLink("author");
    }

    public String getUserid() {
        return userid;
    }

    /** Whether the user wrote the item. */
    public boolean isAuthor(User user) {
        return user != null && user.uid != null && user.uid.equals(userid);
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getSocialId() {
        return socialId;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }

    /** The topics among the section links. */
    public List<FeedSectionLink> getRelatedTopics() {
        List<FeedSectionLink> topics = new ArrayList<>();
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if ("topic".equals(link.type)) {
                    topics.add(link);
                }
            }
        }
        return topics;
    }

    /** For a group, the topic the user may opt out of; null otherwise. */
    public FeedSectionLink getOptOutSectionLink() {
        return isGroup() ? findSectionLink("topic") : null;
    }

    private FeedSectionLink findSectionLink(String linkType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (linkType.equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }

    // structure

    public List<FeedItem> getItems() {
        return items;
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    /** The item whose text captions this one: itself, else the item it refers to; null without text. */
    public FeedItem getCaptionItem() {
        if (text != null && !text.isEmpty()) {
            return this;
        }
        if (refersTo != null && refersTo.text != null && !refersTo.text.isEmpty()) {
            return refersTo;
        }
        return null;
    }

    /** The item this one is about: the item it refers to, else itself. */
    public FeedItem getPrimaryItem() {
        return refersTo != null ? refersTo : this;
    }

    /** The end of the refersTo chain. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        while (original.refersTo != null && original.refersTo != original) {
            original = original.refersTo;
        }
        return original;
    }

    public FeedItem getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(FeedItem parentGroup) {
        this.parentGroup = parentGroup;
    }

    public List<FeedItem> getReferredByItems() {
        return referredByItems;
    }

    public void setReferredByItems(List<FeedItem> referredByItems) {
        this.referredByItems = referredByItems;
    }

    public String getGroupType() {
        return groupType;
    }

    public FeedItemRenderHints getGroupRenderHints() {
        return groupRenderHints;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setSidebarType(String sidebarType) {
        this.sidebarType = sidebarType;
    }

    /** A post from another service (e.g. a tweet) that wraps the item it shares. */
    public boolean hasServiceItem() {
        return refersTo != null && service != null && !"flipboard".equals(service);
    }

    /** Shared on by other items, which are credited above it. */
    public boolean hasRetweetAttribution() {
        return referredByItems != null && !referredByItems.isEmpty();
    }

    /** Wraps another item with its own commentary, so both are credited. */
    public boolean hasDoubleChinAttribution() {
        return refersTo != null && text != null && !text.isEmpty();
    }

    public boolean getPinnedNotification() {
        return pinnedNotification;
    }

    public boolean getWantsFullPage() {
        return wantsFullPage;
    }

    public boolean getPreselected() {
        return preselected;
    }

    /** The item a like goes to, or null when it cannot be liked. */
    public FeedItem getItemForFlipboardLike() {
        FeedItem primary = getPrimaryItem();
        return primary.canLike && primary.socialId != null ? primary : null;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    // images

    public boolean hasImage() {
        return getAvailableImage() != null;
    }

    /** The images of the item: those of its children for an album, else 1 or 0. */
    public int getImageCount() {
        if (items != null && !items.isEmpty()) {
            int count = 0;
            for (FeedItem child : items) {
                count += child.getImageCount();
            }
            return count;
        }
        return getAvailableImage() != null ? 1 : 0;
    }

    /** The image to show: its own, its poster, the shared item's, or the first child's. */
    public Image getAvailableImage() {
        if (image != null && image.hasValidUrl()) {
            return image;
        }
        if (posterImage != null && posterImage.hasValidUrl()) {
            return posterImage;
        }
        if (refersTo != null && refersTo != this) {
            Image referred = refersTo.getAvailableImage();
            if (referred != null) {
                return referred;
            }
        }
        if (items != null) {
            for (FeedItem child : items) {
                Image childImage = child.getAvailableImage();
                if (childImage != null) {
                    return childImage;
                }
            }
        }
        return null;
    }

    public Image getImage() {
        return image;
    }

    public String getImageUrl() {
        Image available = getAvailableImage();
        return available != null ? available.image : null;
    }

    public Image getPosterImage() {
        return posterImage;
    }

    /**
     * Whether the image may fill an area of the given width and height edge to edge: it must
     * allow cropping, have known dimensions and an aspect ratio within 1.5 times the area's.
     */
    public boolean canShowFullBleedImage(float width, float height) {
        Image available = getAvailableImage();
        if (available == null || available.noCrop() || !available.hasValidDimensions() || width <= 0 || height <= 0) {
            return false;
        }
        float imageRatio = available.original_width / (float) available.original_height;
        float ratio = imageRatio / (width / height);
        return ratio >= 1 / 1.5f && ratio <= 1.5f;
    }

    public boolean canSaveImage() {
        return !isVideo() && getAvailableImage() != null;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    // video

    public String getH264URL() {
        return h264URL;
    }

    public String getCustomizerVideoUrl() {
        return customizerVideoUrl;
    }

    public FeedItemRenderHints getItemRenderHints() {
        return itemRenderHints;
    }

    // ads

    public String getImpressionValue() {
        return impressionValue;
    }

    public String getClickValue() {
        return clickValue;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public Reason getReason() {
        return reason;
    }

    public String getCta_text() {
        return cta_text;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    public Vast getVAST() {
        return vast;
    }

    public List<OverlayCustomizations> getOverlayCustomizations() {
        return overlayCustomizations;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    public void setFlintAd(Ad flintAd) {
        this.flintAd = flintAd;
    }

    /** The loaded Facebook native ad this ad item shows; always null (no ad SDK in this build). */
    public Object getFacebookNativeAd() {
        return facebookNativeAd;
    }

    public Ad.MetricValues getAdMetricValues() {
        return flintAd != null ? flintAd.metricValues : null;
    }

    /** The video of the ad that carried this item, or null. */
    public Ad.VideoInfo getVideoInfo() {
        return flintAd != null ? flintAd.video_info : null;
    }

    // social

    public boolean hasSocialContext() {
        return socialId != null;
    }

    public boolean getCanReply() {
        return canReply;
    }

    public boolean getCanShareLink() {
        return canShareLink;
    }

    public boolean canShareUrl() {
        return sourceURL != null && !sourceURL.isEmpty();
    }

    public synchronized void addObserver(CommentaryChangedObserver observer) {
        if (observers == null) {
            observers = new ArrayList<>();
        }
        observers.add(observer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FeedItem) || id == null) {
            return false;
        }
        return id.equals(((FeedItem) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
