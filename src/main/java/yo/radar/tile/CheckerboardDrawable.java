/*
 * Draws a two-tone checkerboard and turns it into PNG bytes for a map tile, optionally with a
 * tinted vector icon on top. The drawable fills its canvas with a dark translucent colour and
 * paints alternate squares in a lighter translucent one. createIconBytes draws it onto a bitmap of
 * the configured tile size, adds the icon when asked, and compresses the result.
 */
package yo.radar.tile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.ByteArrayOutputStream;

import app.rallelix.settings.TileSettings;

import yo.app.R;

public class CheckerboardDrawable extends Drawable {
    private int tileSize;
    private int backgroundColor = 0x70000000;
    private int tileColor = 0x30000000;
    private Paint backgroundPaint;
    private Paint tilePaint;

    public CheckerboardDrawable(int cellSize) {
        backgroundPaint = new Paint();
        tilePaint = new Paint();
        tileSize = cellSize;
        backgroundPaint.setColor(backgroundColor);
        tilePaint.setColor(tileColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // drawPaint covers the whole clip area, not only the bounds, before the squares are laid
        // over it.
        canvas.drawPaint(backgroundPaint);
        Rect b = getBounds();
        int i = b.left;
        boolean odd = true;
        // Squares repeat every two tile sizes down a column, and neighbouring columns are offset
        // by one tile size. With tileSize 32, the first column has squares 0, 64 and 128 pixels
        // below the top, and the second has them at 32, 96 and 160.
        int step = tileSize << 1;
        for(; i < b.right; i += tileSize) {
            int yOffset = odd? 0 : tileSize;
            int j = b.top;
            while (j < b.bottom) {
                int y = j + yOffset;
                canvas.drawRect(i, y, i + tileSize, y + tileSize, tilePaint);
                j += step;
            }
            odd = !odd;
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public static byte[] createIconBytes(Activity activity, boolean isErrorIcon) {
        // Squares are 32 pixels whatever the tile size, so a 256-pixel tile would get 8 by 8
        // squares.
        CheckerboardDrawable checkerboardDrawable = new CheckerboardDrawable(32);
        int size = TileSettings.tileSize;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Rect rect = new Rect(0, 0, c.getWidth(), c.getHeight());
        checkerboardDrawable.setBounds(rect);
        checkerboardDrawable.draw(c);
        if (isErrorIcon) {
            Drawable drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
            DrawableCompat.setTint(drawable, 0x70FFFFFF);
            if (drawable != null) {
                int cellSize = TileSettings.tileCellSize;
                // The icon is inset by tileCellSize on every side, so it fills the tile minus that
                // border.
                drawable.setBounds(cellSize, cellSize, c.getWidth() - TileSettings.tileCellSize, c.getHeight() - TileSettings.tileCellSize);
                drawable.draw(c);
            }
        }
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 70 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, boas);
        return boas.toByteArray();
    }
}
