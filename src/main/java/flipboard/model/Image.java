package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * A remote image with its size variants and dimensions. {@code image} is the URL every other
 * size falls back to.
 */
public class Image extends JsonSerializable {

    public String image;
    public String smallURL;
    public String mediumURL;
    public String largeURL;
    public String xlargeURL;
    public String videoURL;
    public int original_width;
    public int original_height;
    private boolean noCrop;

    public Image(String url) {
        this.image = url;
    }

    public Image(String image, String smallURL, String mediumURL, String largeURL, String xlargeURL, String videoURL) {
        this.image = image;
        this.smallURL = smallURL;
        this.mediumURL = mediumURL;
        this.largeURL = largeURL;
        this.xlargeURL = xlargeURL;
        this.videoURL = videoURL;
    }

    public int getOriginal_width() {
        return original_width;
    }

    public int getOriginal_height() {
        return original_height;
    }

    public String getMediumURL() {
        return mediumURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public boolean hasValidUrl() {
        return getLargestAvailableUrl() != null;
    }

    public boolean hasValidDimensions() {
        return original_width > 0 && original_height > 0;
    }

    /** Whether the image must be shown whole (not cropped to fill a frame). */
    public boolean noCrop() {
        return noCrop;
    }

    /**
     * The smallest variant that covers a view of the given size (small up to 240 px, medium up to
     * 500, large up to 1000, else the largest), falling back to the next larger one that exists.
     */
    public String getBestFitUrl(int width, int height) {
        int size = Math.max(width, height);
        String[] bySize = {smallURL, mediumURL, largeURL, xlargeURL};
        int start = size <= 240 ? 0 : size <= 500 ? 1 : size <= 1000 ? 2 : 3;
        for (int i = start; i < bySize.length; i++) {
            if (valid(bySize[i])) {
                return bySize[i];
            }
        }
        return getLargestAvailableUrl();
    }

    public String getLargestAvailableUrl() {
        String[] bySize = {xlargeURL, largeURL, image, mediumURL, smallURL};
        for (String url : bySize) {
            if (valid(url)) {
                return url;
            }
        }
        return null;
    }

    private static boolean valid(String url) {
        return url != null && !url.isEmpty();
    }
}
