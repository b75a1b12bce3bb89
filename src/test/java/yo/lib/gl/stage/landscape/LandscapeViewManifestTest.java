/*
 * Checks that the default view's sky flag survives a JSON round trip. The view is reached only
 * through its manifest, which writes itself into a map that a fresh manifest then reads back.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertFalse;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.junit.Test;

public class LandscapeViewManifestTest {

    /** A view saved without its sky keeps it off when read back. */
    @Test
    public void skyOffReadsBack() {
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.getDefaultView().setWantSky(false);
        Map<String, JsonElement> map = new LinkedHashMap<>();
        manifest.writeJson(map);
        // A separate manifest does the reading, so its default view's sky flag can only come from
        // the written map.
        LandscapeManifest read = new LandscapeManifest();
        read.readJson(new JsonObject(map));
        assertFalse(read.getDefaultView().wantSky());
    }
}
