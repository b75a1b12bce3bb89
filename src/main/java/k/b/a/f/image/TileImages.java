/*
 * Decodes, redraws and re-encodes tile images as PNG byte arrays using Android bitmaps. cropTile
 * cuts one cell out of a coarser tile and scales it up to TILE_SIZE for TileScaler. stitchTiles
 * shrinks a square grid of tiles into one tile. flattenToPng redraws an image through the shared
 * half-transparent paint, and createDebugTile draws a labelled placeholder. Each public method
 * recycles the bitmaps it makes before returning, so only byte arrays leave it.
 */
package k.b.a.f.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import app.rallelix.settings.TileSettings;
import app.tile.repository.TileData;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class TileImages {
    public static final TileImages INSTANCE = new TileImages();
    
    /**
     * Created on first use through PaintFactory and then shared by every copyWithPaint call.
     */
    private static final Lazy paint = LazyKt.lazy(PaintFactory.INSTANCE);

    private TileImages() {
    }

    private final Bitmap copyWithPaint(Bitmap sourceBitmap) {
       // The result is always ARGB_8888 at the source's size, so drawing with the paint's alpha
       // leaves its pixels about half transparent.
       Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
       Canvas canvas = new Canvas(resultBitmap);
       canvas.drawBitmap(sourceBitmap, 0.0F, 0.0F, this.getPaint());

       Intrinsics.checkNotNullExpressionValue(resultBitmap, "result");
       return resultBitmap;
    }

    public final byte[] flattenToPng(byte[] bitmapBytes) {
       Intrinsics.checkNotNullParameter(bitmapBytes, "bitmapBytes");

       Bitmap sourceBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
       // Undecodable bytes make decodeByteArray return null, and this check turns that into an
       // exception.
       Intrinsics.checkNotNullExpressionValue(sourceBitmap, "sourceBitmap");

       Bitmap flattenedBitmap = this.copyWithPaint(sourceBitmap);

       // The source is released as soon as the copy exists; the copy is released only after
       // encoding.
       sourceBitmap.recycle();

       byte[] pngData = PngEncoder.toPng(flattenedBitmap);

       flattenedBitmap.recycle();
       return pngData;
    }

    public final byte[] createDebugTile(int x, int y, int zoom) {
        
       // Uses TileSettings.tileSize rather than TileData.TILE_SIZE for its side.
       Bitmap bitmap = Bitmap.createBitmap(TileSettings.tileSize, TileSettings.tileSize, Bitmap.Config.ARGB_8888);
       android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
       bitmap.eraseColor(Color.WHITE);
       Paint textPaint = new Paint();
       textPaint.setColor(Color.RED);
       textPaint.setAlpha(255);
        
       textPaint.setTextSize(20.0F);
       // Labels the tile with its x, y and zoom in 20-pixel red text near the top-left corner.
       canvas.drawText(x + ", " + y + ", " + zoom, 100.0F, 100.0F, textPaint);
        
       textPaint.setColor(Color.BLACK);
       textPaint.setAlpha(255);
        
       textPaint.setStrokeWidth(2.0F);
       textPaint.setStyle(Paint.Style.STROKE);
       // The stroke style makes this a 2-pixel black frame around the tile edge rather than a
       // fill.
       canvas.drawRect(0.0F, 0.0F, (float)TileSettings.tileSize, (float)TileSettings.tileSize, textPaint);
       ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
       byte[] result = null;
       // Quality 70 makes no difference for PNG, which Android encodes losslessly.
       bitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
       result = outputStream.toByteArray();
       bitmap.recycle();
       Intrinsics.checkNotNullExpressionValue(result, "data");

        return result;
    }

    public final byte[] stitchTiles(List<TileData> tileDataList) {
       Intrinsics.checkNotNullParameter(tileDataList, "tileDataList");
        // An empty list makes both lookups throw IllegalStateException. Otherwise the smallest x
        // and y found here anchor the grid at its top-left.
        TileData leftTile = tileDataList.stream().min((o1, o2) -> o1.params.getTileX() - o2.params.getTileX()).orElseThrow(() -> new IllegalStateException("Required value was null."));
        TileData topTile = tileDataList.stream().min((o1, o2) -> o1.params.getTileY() - o2.params.getTileY()).orElseThrow(() -> new IllegalStateException("Required value was null."));
        
        int minX = leftTile.params.getTileX();
        int minY = topTile.params.getTileY();
        // The list is taken to form a square grid: 4 tiles give 2, and a count that is not a
        // square is truncated, so 5 also gives 2.
        int sqrt = (int) Math.sqrt(tileDataList.size());
        int side = TileData.TILE_SIZE;
        // The output is a single tile of TILE_SIZE pixels, whatever the number of inputs.
        Bitmap finalBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas finalImageCanvas = new Canvas(finalBitmap);
        BitmapFactory.Options workerOptions = new BitmapFactory.Options();
        // Decodes draw into this one shared buffer. Any bitmap returned that is not the buffer is
        // recycled after it is drawn.
        workerOptions.inBitmap = Bitmap.createBitmap(TileData.TILE_SIZE, TileData.TILE_SIZE, Bitmap.Config.ARGB_8888);
        workerOptions.inSampleSize = 1;
        workerOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Paint tilePaint = new Paint();
        Matrix matrix = new Matrix();
        float scale = 1.0F / sqrt;
        Iterator iterator = tileDataList.iterator();

        while(iterator.hasNext()) {
           TileData tile = (TileData)iterator.next();
           int x = tile.params.getTileX();
           int y = tile.params.getTileY();

           Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length, workerOptions);
           matrix.reset();
           // Translate runs before postScale, so the offset is scaled too: with 4 tiles the scale
           // is 0.5, and tile (minX+1, minY) lands at x=128 as a 128-pixel square.
           matrix.setTranslate((float)(x - minX) * TileData.TILE_SIZE, (float)(y - minY) * TileData.TILE_SIZE);
           matrix.postScale(scale, scale);
           finalImageCanvas.drawBitmap(bitmap, matrix, tilePaint);

           // The shared buffer must survive for the next decode, so only other bitmaps are
           // recycled here.
           if (!Intrinsics.areEqual(bitmap, workerOptions.inBitmap)) {
              bitmap.recycle();
           }
        }

        workerOptions.inBitmap.recycle();
        ByteArrayOutputStream compression = new ByteArrayOutputStream();
        boolean result = finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, compression);
        if (!result) {
           throw new IllegalStateException("Check failed.");
        }

        finalBitmap.recycle();
        byte[] bytes = compression.toByteArray();
        Intrinsics.checkNotNullExpressionValue(bytes, "stream.toByteArray()");
        return bytes;
    }

    public final byte[] cropTile(byte[] tileImage, int cellX, int cellY, int cellSize) {
        Intrinsics.checkNotNullParameter(tileImage, "tileImage");

        // Null options decode a fresh bitmap; undecodable input triggers the exception below.
        Bitmap image = BitmapFactory.decodeByteArray(tileImage, 0, tileImage.length, null);

        if (image == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // cellX and cellY are cell indices: with cellSize 64, cell (1,2) is the square starting at
        // pixel (64,128). A cell past the image edge makes createBitmap throw.
        Bitmap croppedBitmap = Bitmap.createBitmap(image, cellSize * cellX, cellSize * cellY, cellSize, cellSize);

        // Filtered scaling back to full size; a 64-pixel cell becomes 256 pixels, a 4x
        // enlargement.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, TileData.TILE_SIZE, TileData.TILE_SIZE, true);
        // Recycled once scaled unless the scale returned it as is, and the source only after encoding.
        if (croppedBitmap != scaledBitmap) {
            croppedBitmap.recycle();
        }

        Intrinsics.checkNotNullExpressionValue(scaledBitmap, "resultBitmap");

        byte[] pngData = PngEncoder.toPng(scaledBitmap);

        scaledBitmap.recycle();

        // The decoded source is released last, once the crop no longer needs it.
        image.recycle();

        return pngData;
    }

    private final Paint getPaint() {
        return (Paint) paint.getValue();
    }
}
