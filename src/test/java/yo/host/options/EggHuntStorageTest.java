/*
 * Checks that EggHuntStorage.loadEggs reads the eggHunt entry of the options JSON into an
 * EggHuntModel. Each stored egg is matched to the model's egg by its id, not by its place in the
 * list.
 */
package yo.host.options;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import rs.lib.mp.AppContext;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.model.repository.Options;

/**
 * The egg hunt's saved eggs: each stored egg goes back to the model's egg of its id.
 */
@RunWith(RobolectricTestRunner.class)
public class EggHuntStorageTest {
    @Before
    public void setUp() {
        // The system context is initialized only when no earlier test in this JVM has set it.
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        AppContext.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aFoundEggIsReadBackByItsIdFromAShorterList() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        // The file is deleted first, so the options JSON holds only the eggHunt entry put below.
        file.delete();
        Options options = Options.instantiate(file.getPath());
        options.setLoaded(true);
        // There are two stored eggs, with ids 0 and 3. Egg 3 sits at index 1, so a read by list
        // position would mark egg 1 found and leave egg 3 unfound.
        options.getJson().put("eggHunt", new JSONObject("{\"egg\":[{\"id\":0,\"found\":false},{\"id\":3,\"found\":true}]}"));

        EggHuntModel model = new EggHuntModel();
        EggHuntStorage.loadEggs(model);
        assertTrue(model.getEgg(3).isFound());
    }
}
