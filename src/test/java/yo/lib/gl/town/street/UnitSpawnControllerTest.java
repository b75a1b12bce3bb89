package yo.lib.gl.town.street;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;
import app.core.time.Ticker;

/**
 * The street's people and traffic scheduling: spawns come on the stage's ticker, on average a unit
 * life divided by the expected count apart, and stop while the street is full.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitSpawnControllerTest {
    private Ticker ticker;
    private UnitSpawnController controller;
    private int spawns;

    @Before
    public void setUp() {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        ticker = new Ticker();
        ticker.setPlay(true);
        controller = new UnitSpawnController(ticker);
        controller.onSpawn.addListener(e -> spawns++);
    }

    @After
    public void tearDown() {
        controller.dispose();
        ticker.dispose();
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theFirstSpawnComesHalfToOneAndAHalfGapsAfterScheduling() {
        // a life of 1000 ms for 4 units: a gap of 250, drawn from 125 to 375 ms
        controller.setAverageUnitLife(1000);
        controller.setExpectedUnitCount(4);
        play(100);
        assertEquals(0, spawns);
        play(320);
        assertEquals(1, spawns);
    }

    @Test
    public void aFullStreetSpawnsNothingUntilAUnitLeaves() {
        controller.fixedDelay = 200;
        controller.setExpectedUnitCount(2);
        controller.setUnitCount(2);
        play(2000);
        assertEquals(0, spawns);

        controller.setUnitCount(1);
        play(250);
        assertEquals(1, spawns);
    }

    @Test
    public void reschedulingWhileTheDelayRunsStillSpawns() {
        // the hosts call schedule() on every stage change; a pending delay must not restart
        controller.fixedDelay = 200;
        controller.setExpectedUnitCount(2);
        for (int i = 0; i < 10; i++) {
            play(100);
            controller.schedule();
        }
        assertTrue(spawns > 0);
    }

    @Test
    public void noUnitsAreExpectedSoNoneSpawn() {
        controller.fixedDelay = 50;
        controller.setExpectedUnitCount(3);
        controller.setExpectedUnitCount(0);
        play(1000);
        assertEquals(0, spawns);
        assertTrue(ticker.getTime() >= 1000 - 16);
    }
}
