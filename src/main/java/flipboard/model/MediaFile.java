/*
 * Holds one VAST video rendition from JSON: its uri, its type and its pixel width and height, with
 * getters for the size.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

/** One rendition of a VAST video. */
public class MediaFile extends JsonSerializable {
    public String uri;
    public int width;
    public int height;
    public String type;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
