/*
 * Fetches a text file from the test server through Download, first as bytes with a content type
 * and then through the counting download call. It also checks that a missing file gives null and
 * that the file's connection goes back to the pool.
 */
package flipboard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import flipboard.ServerTest;
import okhttp3.OkHttpClient;

public class DownloadTest extends ServerTest {

    @Test
    public void getFetchesThroughTheDiskCache() {
        String url = server.flapBaseUrl() + "config/adblock.txt";
        Pair<byte[], String> result = Download.INSTANCE.get(url).toBlocking().first();
        assertTrue(new String(result.first).contains("\n"));
        assertTrue(result.second.startsWith("text/plain"));

        AtomicInteger count = new AtomicInteger();
        AtomicLong bytes = new AtomicLong();
        // download reports through the AtomicInteger and AtomicLong it is given. The loop below
        // polls for up to about five seconds until the count moves.
        Download.INSTANCE.download(url, count, bytes);
        for (int i = 0; i < 50 && count.get() == 0; i++) {
            Thread.yield();
            try { Thread.sleep(100); } catch (InterruptedException ignored) { }
        }
        assertEquals(1, count.get());
        // The downloaded byte count must match the length get returned for the same URL.
        assertEquals(result.first.length, bytes.get());
    }

    @Test
    public void aMissingFileGivesNoBytes() {
        OkHttpClient client = new OkHttpClient();
        assertNull(Download.INSTANCE.getBytes(server.flapBaseUrl() + "config/missing.json", client));
        // the failed response is closed, so its connection goes back to the pool
        assertEquals(1, client.connectionPool().idleConnectionCount());
    }
}
