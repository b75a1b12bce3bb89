/*
 * Points ServerConfig at the server from StandInServer and fetches the showcase and its version
 * with one ShowcaseWebClient. It then points the same client at a path the server lacks and
 * expects null.
 */
package yo.lib.model.landscape.api.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.lib.model.server.ServerConfig;
import yo.lib.model.landscape.api.showcase.model.ServerGroupModel;
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseModel;
import server.StandInServer;

/** J4's model side: the showcase's groups and landscapes, and its version, read from the landscape server. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseWebClientTest {

    @Test
    public void showcaseAndItsVersionComeFromTheServer() throws Exception {
        ServerConfig.serverUrl = StandInServer.start().baseUrl;
        ShowcaseWebClient client = new ShowcaseWebClient();
        ShowcaseResponseWrapper showcase = client.requestShowcase();
        assertNotNull(showcase);
        ServerShowcaseModel model = showcase.getServerShowcase();
        assertFalse(model.getGroups().isEmpty());
        // The total matching the list size means every group arrives in this one response.
        assertEquals(model.getGroups().size(), model.getTotalGroupCount());
        ServerGroupModel group = model.getGroups().get(0);
        assertTrue(group.landscapes.get(0).id > 0);
        assertNotNull(group.landscapes.get(0).name);
        // The separate version request must report the same timestamp as the full showcase.
        assertEquals(model.getVersionTimestamp(), client.requestShowcaseVersion().getVersionTimestamp());
        assertTrue(showcase.getJson().contains("\"groups\""));

        // The client is not rebuilt, so the null result shows it reads serverUrl on each request.
        ServerConfig.serverUrl = StandInServer.start().baseUrl + "/missing";
        assertNull(client.requestShowcase());
    }
}
