/*
 * Checks that a manifest with pan-down switched off still has it off after a JSON round trip. The
 * manifest writes its fields into a map, and a second manifest reads them back from a JsonObject
 * wrapping that map.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertFalse;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.junit.Test;

public class LandscapeManifestTest {

    /** A landscape saved with pan-down switched off keeps it switched off when read back. */
    @Test
    public void panDownOffReadsBack() {
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.isPanDownAllowed = false;
        Map<String, JsonElement> map = new LinkedHashMap<>();
        manifest.writeJson(map);
        // The reader is a separate, fresh manifest, so the flag checked below can only come from
        // what was written.
        LandscapeManifest read = new LandscapeManifest();
        read.readJson(new JsonObject(map));
        assertFalse(read.isPanDownAllowed);
    }
}
