package flipboard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;

import org.junit.Test;

import flipboard.json.JsonSerializationWrapper;

/** Job 33: the user and item models as the server sends them. */
public class ModelJsonTest {

    private static final String SERVICE = "{\"service\":\"flipboard\",\"remoteid\":\"42\",\"name\":\"Ann\","
            + "\"profileImage\":{\"image\":\"http://h/img/a.png\",\"mediumURL\":\"http://h/img/a_m.png\"},"
            + "\"profileSection\":{\"remoteid\":\"profile/42\"},"
            + "\"cookies\":[{\"name\":\"s\",\"domain\":\"h\",\"value\":\"1\"},{\"name\":\"s\",\"domain\":\"h\",\"value\":\"1\"}],"
            + "\"links\":[{\"title\":\"Blog\",\"url\":\"http://h/blog\"}]}";

    @Test
    public void userServiceProfileImageCookiesAndLinks() {
        UserService service = JsonSerializationWrapper.fromJson(SERVICE, UserService.class);
        assertEquals("http://h/img/a.png", service.getProfileImageUrl());
        assertEquals("profile/42", service.getProfileSection().remoteid);
        assertEquals(1, new HashSet<>(service.getCookies()).size());
        assertEquals(new Cookie("s", "h", "1"), service.getCookies().get(0));
        assertEquals("Blog", service.getLinks().get(0).getTitle());
        assertEquals("http://h/blog", service.getLinks().get(0).getUrl());

        // Setting a URL replaces the whole image; the other sizes are gone.
        service.setProfileImageUrl("http://h/img/b.png");
        assertEquals("http://h/img/b.png", service.getProfileImageUrl());
        assertNull(service.getProfileImage().mediumURL);

        // The text form is JSON that reads back to an equal service.
        UserService copy = JsonSerializationWrapper.fromJson(service.toString(), UserService.class);
        assertEquals(service.toString(), copy.toString());
        assertEquals(service.getCookies(), copy.getCookies());
    }

    @Test
    public void plainTextAndStrippedTitleLambdas() {
        FeedItem item = JsonSerializationWrapper.fromJson(
                "{\"id\":\"1\",\"type\":\"post\",\"title\":\"<b>Big</b> &amp; bold\",\"text\":\"<p>One</p><p>Two &lt;3</p>\"}",
                FeedItem.class);
        assertEquals("Big & bold", item.getStrippedTitle());
        assertEquals("One Two <3", item.getPlainText());

        FeedItem empty = new FeedItem("post");
        assertNull(empty.getPlainText());
        assertNull(empty.getStrippedTitle());
    }

    @Test
    public void unreadableJsonGivesNull() {
        assertNull(JsonSerializationWrapper.fromJson("{not json", FeedItem.class));
    }
}
