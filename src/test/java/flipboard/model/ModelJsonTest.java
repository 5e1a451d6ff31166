/*
 * Parses the user service and feed item models from JSON with plain JUnit, without the Robolectric
 * runner. It checks that equal cookies collapse in a set, that setting a profile image URL
 * replaces the whole image object, how HTML is stripped from titles and text, and that unreadable
 * JSON gives null instead of an exception.
 */
package flipboard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;

import org.junit.Test;

import flipboard.json.JsonSerializationWrapper;

/** The user and item models as the server sends them. */
public class ModelJsonTest {

    /**
     * The two cookies are identical, so a set of them shows whether cookies compare by their
     * fields.
     */
    private static final String SERVICE = "{\"service\":\"flipboard\",\"remoteid\":\"42\",\"name\":\"Ann\","
            + "\"profileImage\":{\"image\":\"http://h/img/a.png\",\"mediumURL\":\"http://h/img/a_m.png\"},"
            + "\"profileSection\":{\"remoteid\":\"profile/42\"},"
            + "\"cookies\":[{\"name\":\"s\",\"domain\":\"h\",\"value\":\"1\"},{\"name\":\"s\",\"domain\":\"h\",\"value\":\"1\"}],"
            + "\"links\":[{\"title\":\"Blog\",\"url\":\"http://h/blog\"}]}";

    @Test
    public void aNewProfileImageUrlReplacesTheWholeImageAndCookiesCompareByValue() {
        UserService service = JsonSerializationWrapper.fromJson(SERVICE, UserService.class);
        // Two equal cookies count as one, so cookie equality and hashing follow their values.
        assertEquals(1, new HashSet<>(service.getCookies()).size());
        service.setProfileImageUrl("http://h/img/b.png");
        assertEquals("http://h/img/b.png", service.getProfileImageUrl());
        // The old image's medium URL is not carried over to the new image.
        assertNull(service.getProfileImage().mediumURL);
    }

    @Test
    public void plainTextAndStrippedTitleLambdas() {
        // The title and text hold tags and HTML entities that must be removed or decoded.
        FeedItem item = JsonSerializationWrapper.fromJson(
                "{\"id\":\"1\",\"type\":\"post\",\"title\":\"<b>Big</b> &amp; bold\",\"text\":\"<p>One</p><p>Two &lt;3</p>\"}",
                FeedItem.class);
        assertEquals("Big & bold", item.getStrippedTitle());
        // Tags are dropped, entities are decoded and paragraphs are joined with one space.
        assertEquals("One Two <3", item.getPlainText());

        FeedItem empty = new FeedItem("post");
        // An item without text or title gives null, not an empty string.
        assertNull(empty.getPlainText());
        assertNull(empty.getStrippedTitle());
    }

    @Test
    public void unreadableJsonGivesNull() {
        assertNull(JsonSerializationWrapper.fromJson("{not json", FeedItem.class));
    }
}
