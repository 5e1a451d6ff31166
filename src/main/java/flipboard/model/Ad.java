package flipboard.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import flipboard.json.JsonSerializable;

/**
 * An ad from the Flint ad server: the item it shows, where it may be placed, and the URLs that
 * track its impressions, clicks and metrics.
 */
public class Ad extends JsonSerializable {
    public String ad_id;
    public String ad_type;
    public boolean isNative;
    public FeedItem item;
    public int min_items_before_shown;
    public int min_pages_before_shown;
    public int page;
    public String impressionValue;
    public List<String> impression_tracking_urls;
    public String click_value;
    public List<String> click_tracking_urls;
    public MetricValues metricValues;
    public VideoInfo video_info;
    public List<CompanionAds> companion_ads;
    public List<Asset> assets;

    /** The asset closest in size to width x height; null when the ad has none. */
    public Asset getBestAssetToDisplay(int width, int height, boolean landscape) {
        Asset best = null;
        long bestDistance = Long.MAX_VALUE;
        if (assets != null) {
            for (Asset asset : assets) {
                long distance = Math.abs((long) asset.width - width) + Math.abs((long) asset.height - height);
                if (distance < bestDistance) {
                    best = asset;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /** A picture (or page) of a full-page ad at one size. */
    public static class Asset extends JsonSerializable {
        public int width;
        public int height;
        public String url;
    }

    public static class VideoInfo extends JsonSerializable {
        /** The video's own address, for ads that are not VAST. */
        public String url;
        public boolean vertical;
        public MetricValues metric_values;
    }

    /** URLs the client hits to record what happened to the ad. */
    public static class MetricValues extends JsonSerializable implements Parcelable {
        public String viewed;
        public String display;
        public String loops;
        public String playback_duration;
        public String comment;
        /** Position 0..4 = start, 25, 50, 75 and 100 percent of the video. */
        public List<String> quartile_impressions;

        public MetricValues() {
        }

        public String getImpressionForPosition(int position) {
            return quartile_impressions != null && position >= 0 && position < quartile_impressions.size()
                    ? quartile_impressions.get(position) : null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(viewed);
            out.writeString(display);
            out.writeString(loops);
            out.writeString(playback_duration);
            out.writeString(comment);
            out.writeStringList(quartile_impressions);
        }

        public static final Creator<MetricValues> CREATOR = new Creator<MetricValues>() {
            @Override
            public MetricValues createFromParcel(Parcel in) {
                MetricValues values = new MetricValues();
                values.viewed = in.readString();
                values.display = in.readString();
                values.loops = in.readString();
                values.playback_duration = in.readString();
                values.comment = in.readString();
                values.quartile_impressions = in.createStringArrayList();
                return values;
            }

            @Override
            public MetricValues[] newArray(int size) {
                return new MetricValues[size];
            }
        };
    }
}
