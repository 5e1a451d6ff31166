/*
 * Holds a video ad's VAST data read from JSON: the ad with its impression URLs and creatives, each
 * linear creative giving media files, progress tracking, click-through and click tracking URLs.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.JsonSerializable;

/** The VAST data of a video ad item ({@code FeedItem.vast}). */
public class Vast extends JsonSerializable {
    public VastAd ad;

    public static class VastAd extends JsonSerializable {
        public List<String> impression;
        public List<Creative> creatives;
    }

    public static class Creative extends JsonSerializable {
        public Linear linear;
    }

    public static class Linear extends JsonSerializable {
        public List<MediaFile> mediaFiles;
        /**
         * Tracking objects, each holding URL lists per progress point.
         */
        public List<Tracking> trackingEvents;
        public String clickThrough;
        public List<String> clickTracking;
    }
}
