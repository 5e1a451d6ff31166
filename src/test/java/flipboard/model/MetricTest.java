/*
 * Parses Metric JSON and checks getDisplayName: the articles type switches between singular and
 * plural on the raw count, other known types have fixed names, and an unknown type has an empty
 * name unless the server sends displayName.
 */
package flipboard.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flipboard.json.JsonSerializationWrapper;

/** The display names of metrics read from the server. */
@RunWith(RobolectricTestRunner.class)
public class MetricTest {

    private static Metric metric(String json) {
        return JsonSerializationWrapper.fromJson(json, Metric.class);
    }

    @Test
    public void displayNames() {
        // A raw count of 1 gives the singular and 0 gives the plural.
        assertEquals("Article", metric("{\"type\":\"articles\",\"raw\":1}").getDisplayName());
        assertEquals("Articles", metric("{\"type\":\"articles\",\"raw\":0}").getDisplayName());
        assertEquals("Magazines", metric("{\"type\":\"magazineCount\",\"raw\":12}").getDisplayName());
        assertEquals("Favorite", metric("{\"type\":\"favorite\",\"raw\":1}").getDisplayName());
        // A type with no built-in name gives an empty string, not null.
        assertEquals("", metric("{\"type\":\"readers\",\"raw\":1}").getDisplayName());
        // A name the server gives wins.
        assertEquals("Readers", metric("{\"type\":\"readers\",\"raw\":3,\"displayName\":\"Readers\"}").getDisplayName());
    }
}
