/*
 * Reads the service tables ServicesManager built from the test server's file, and checks lookup by
 * id and by domain. It also checks that read-later services are in the id table with fromServer
 * false.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

import flipboard.ServerTest;
import flipboard.model.ConfigService;

public class ServicesManagerTest extends ServerTest {

    @Test
    public void servicesComeFromTheServersFile() {
        Map<String, ConfigService> byId = ServicesManager.getServicesById();
        assertTrue(byId.get("flipboard").fromServer);
        assertEquals("rss", ServicesManager.getServicesByDomain().get("harbor.example.test").id);
        // Read-later services are found by id, but are not marked as from the server.
        assertEquals("readlater", ServicesManager.getReadLaterServices().get(0).id);
        assertFalse(byId.get("readlater").fromServer);
    }
}
