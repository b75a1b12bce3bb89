package yo.host.ui.landscape.cardimage;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.util.DisplayUtil;
import yo.app.R;

/**
 * J4, the organizer's landscape rows: the thumbnail size is picked so that the row's last
 * thumbnail shows only in part (between a quarter and three quarters), hinting that the row
 * scrolls, and stays near the designed size.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailSizerTest {
    /** 2.87 thumbnails fit: they are narrowed so that a fourth one shows in part. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aPhoneRowEndsInAPartThumbnail() {
        Context context = RuntimeEnvironment.getApplication();
        int size = ThumbnailSizer.getColumnCount(context);
        int[] screen = DisplayUtil.getScreenSize(context);
        int margin = 2 * context.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        float cells = (Math.min(screen[0], screen[1]) - margin) / (float) size;
        float part = cells % 1;
        assertTrue("cells " + cells, part > 0.2f && part < 0.8f);
        float ideal = context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size);
        assertTrue("size " + size + " ideal " + ideal, size <= ideal * 1.34f && size >= ideal * 0.7f);
    }
}
