/*
 * Checks that a text load task for a missing cache file that is marked optional ends in success
 * rather than an error.
 */
package rs.lib.mp.support;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLoadTaskTest {

    @Test
    public void aMissingOptionalFileLoadsAsNoTextWithoutAnError() {
        NamedResource task = FileTaskFactory.INSTANCE.createTextLoadTask("cache://missing.json");
        // The optional flag is set before start, and isSuccess is already true right after start
        // returns.
        task.setOptional(true);
        task.start();
        assertTrue(task.isSuccess());
    }
}
