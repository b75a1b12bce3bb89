package yo.widget.small.sizing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SystemContext;

/** The small widget's temperature font: the largest size that fits the widget, within its bounds (32 and 14 dp). */
@RunWith(RobolectricTestRunner.class)
public class FontSizerTest {

    @Before
    public void setUp() {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
    }

    private static int size(int maxWidth, String text) {
        FontSizer sizer = new FontSizer();
        sizer.text = text;
        sizer.maxWidth = maxWidth;
        sizer.computeFontSize();
        return sizer.getFontSize();
    }

    @Test
    public void unknownOrAmpleWidthKeepsTheLargestSize() {
        assertEquals(32, size(0, "+25°"));
        assertEquals(32, size(-1, "+25°"));
        assertEquals(32, size(2000, "+25°"));
    }

    @Test
    public void aNarrowWidgetShrinksTheFontByWhatIsMissingButNotBelowTheSmallest() {
        assertEquals(14, size(1, "-25°"));
        int narrow = size(40, "-25°");
        assertTrue("shrinks: " + narrow, narrow < 32 && narrow > 14);
        // each pixel of width that is missing takes a pixel off the font (mdpi: 1 px = 1 dp)
        assertEquals(narrow - 1, size(39, "-25°"));
        assertEquals(narrow + 1, size(41, "-25°"));
    }
}
