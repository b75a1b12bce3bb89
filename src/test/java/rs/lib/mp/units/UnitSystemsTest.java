/*
 * Checks that UnitSystems.format converts base values into the current unit system, rounds them,
 * appends short unit names from the locale table and adds a plus sign only under a Cyrillic
 * locale, and that unitSystemChanged fires only on a real change. The current system and the
 * system locale are static, so setUp resets the locale and each test sets its own system before
 * formatting.
 */
package rs.lib.mp.units;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import app.core.SystemContext;
import rs.lib.mp.locale.LocaleStrings;
import yo.host.HostManager;

@RunWith(RobolectricTestRunner.class)
public class UnitSystemsTest {

    @Before
    public void setUp() {
        // The context is initialized only when none exists yet, so later tests in the same runner
        // do not initialize it again.
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
        // the locale table, as the host's load applies the device's locale (not left by an earlier test's host)
        HostManager.getInstance().getConfigListener().applyLocale(Locale.getDefault());
        // Each test starts from an English locale; plusSignOnlyForCyrillicCelsius switches to
        // ru-RU and sets it back.
        LocaleStrings.setSystemLocale("en-US");
    }

    @Test
    public void formatsBaseValuesInTheCurrentSystem() {
        // The expectations imply base units of °C, m/s, mbar and metres: 20.4 °C is 68.72 °F,
        // shown rounded as 69, and 10 m/s is about 22.4 mph, shown as 22.
        UnitSystems.setCurrent("us");
        assertEquals("69°F", UnitSystems.format("temperature", 20.4, true));
        assertEquals("22", UnitSystems.format("wind_speed", 10, false));
        assertEquals("29.92", UnitSystems.format("pressure", 1013.25, false));
        assertEquals("6.2", UnitSystems.format("distance", 10000, false));

        UnitSystems.setCurrent("russia");
        // The same 1013.25 mbar shows as 760 here, and -2.6 rounds to -3 rather than being cut to
        // -2.
        assertEquals("760", UnitSystems.format("pressure", 1013.25, false));
        assertEquals("-3", UnitSystems.format("temperature", -2.6, false));

        UnitSystems.setCurrent("metric");
        // 10 m/s times 3.6 gives 36 km/h, and 12000 m shows as a whole 12 with no decimal.
        assertEquals("36", UnitSystems.format("wind_speed", 10, false));
        assertEquals("12", UnitSystems.format("distance", 12000, false));
    }

    /** The units' short names come from the app's locale table, not their keys (as on the main screen's wind). */
    @Test
    public void unitsShowTheirShortNames() {
        UnitSystems.setCurrent("us");
        assertEquals("22 mph", UnitSystems.format("wind_speed", 10, true));
        assertEquals("6.2 mi", UnitSystems.format("distance", 10000, true));
        UnitSystems.setCurrent("metric");
        assertEquals("36 km/h", UnitSystems.format("wind_speed", 10, true));
        assertEquals("1013 mbar", UnitSystems.format("pressure", 1013.25, true));
        UnitSystems.setCurrent("finland");
        assertEquals("10 m/s", UnitSystems.format("wind_speed", 10, true));
    }

    @Test
    public void plusSignOnlyForCyrillicCelsius() {
        UnitSystems.setCurrent("russia");
        LocaleStrings.setSystemLocale("ru-RU");
        assertEquals("+5", UnitSystems.format("temperature", 5, false));
        LocaleStrings.setSystemLocale("en-US");
        assertEquals("5", UnitSystems.format("temperature", 5, false));
    }

    @Test
    public void changeIsAnnouncedOnlyForAnotherSystem() {
        UnitSystems.setCurrent("metric");
        int[] changes = {0};
        // Registered after the first setCurrent, so only the calls below are counted: the repeated
        // metric adds nothing and uk adds one.
        UnitSystems.unitSystemChanged.addListener(e -> changes[0]++);
        UnitSystems.setCurrent("metric");
        UnitSystems.setCurrent("uk");
        assertEquals(1, changes[0]);
        // The event is static, so the counting listener is removed before later tests run.
        UnitSystems.unitSystemChanged.removeAll();
    }
}
