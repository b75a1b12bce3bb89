/*
 * Loads a grey map of a photo landscape into a texture of one byte per pixel. Starting the task
 * spawns a thread that opens the file, decodes it with BitmapFactory at the current sample size,
 * doubling that after each OutOfMemoryError up to 16, and keeps only the red channel. The outcome
 * is posted back to the task's thread controller, where finish or errorFinish runs, and doFinish
 * hands the pixels and the sample size to the texture. The source depends on the landscape id: a
 * zip behind a content URI, the app assets, a zip file, or a folder.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.bitmap.ByteBufferPixelBuffer;
import app.core.SystemContext;
import app.gl.Texture;
import app.gl.TextureBase;

import rs.lib.mp.RsError;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Loads a grey map of a photo landscape (depth, parallax or water mask) into a one-channel
 * texture, from the landscape's folder, zip, assets or content URI. The picture is read at
 * startSampleSize, doubled while memory runs out.
 */
class GrayscaleTextureLoadTask extends TextureBase {
	/**
	 * Largest sample size tried: starting at 2, decoding is tried at 2, 4, 8 and 16 before giving
	 * up.
	 */
	private static final int MAX_SAMPLE_SIZE = 16;

	private final LandscapeInfo myLandscapeInfo;
	private final String myFileName;
	private int mySampleSize;
	private ByteBufferPixelBuffer myPixelBuffer;

	GrayscaleTextureLoadTask(Texture texture, LandscapeInfo landscapeInfo, String fileName, int startSampleSize) {
		super(texture);
		myLandscapeInfo = landscapeInfo;
		myFileName = fileName;
		mySampleSize = startSampleSize;
		setName("GrayscaleTextureLoadTask, file=" + fileName + ", landscape=" + landscapeInfo.getId());
	}

	@Override
	protected void doStart() {
		new Thread(this::load).start();
	}

	private void load() {
		try {
			while (mySampleSize <= MAX_SAMPLE_SIZE) {
				// The stream is closed after each attempt, including one that ran out of memory,
				// and the next attempt opens it anew.
				try (InputStream in = openInputStream()) {
					if (in == null) throw new IOException("file not found, " + myFileName);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = mySampleSize;
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
					if (bitmap == null) throw new IOException("not a picture, " + myFileName);
					myPixelBuffer = toLuminance(bitmap);
					bitmap.recycle();
					break;
				} catch (OutOfMemoryError e) {
					// Each doubling quarters the pixel count, since the sample size divides both
					// width and height.
					mySampleSize *= 2;
				}
			}
			// Still null only when every sample size ran out of memory.
			if (myPixelBuffer == null) throw new IOException("out of memory, " + myFileName);
			getThreadController().post(() -> {
				// A task already finished, for example cancelled, never takes the pixels, so they
				// are released here.
				if (isFinished()) {
					myPixelBuffer.release(getName());
					return null;
				}
				finish();
				return null;
			});
		} catch (IOException e) {
			getThreadController().post(() -> {
				if (!isFinished()) errorFinish(new RsError("error", e.getMessage()));
				return null;
			});
		}
	}

	/**
	 * One byte a pixel: the red channel, the pictures being grey.
	 */
	private ByteBufferPixelBuffer toLuminance(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] bytes = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			// Bits 16 to 23 of an ARGB pixel are red: 0xFF806040 gives 0x80, 128.
			bytes[i] = (byte) ((pixels[i] >> 16) & 0xff);
		}
		return ByteBufferPixelBuffer.fromBytes(bytes, width, height, getName());
	}

	private InputStream openInputStream() throws IOException {
		String id = myLandscapeInfo.getId();
		Context context = SystemContext.requireInstance().getContext();
		if (LandscapeInfo.isContentUrl(id)) {
			// A content URI is read as a zip archive; the stream is returned positioned at the
			// matching entry, so the caller reads only that entry.
			ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(Uri.parse(id)));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.getName().equals(myFileName)) return zip;
			}
			// No entry matched, so the stream is closed and null reported as a missing file.
			zip.close();
			return null;
		}
		String localPath = myLandscapeInfo.getLocalPath();
		if (LandscapeInfo.isAssetsUrl(id)) {
			return context.getAssets().open(localPath + "/" + myFileName);
		}
		File file = new File(localPath);
		// A local path that is a file is a zip archive; otherwise it is a folder holding the file.
		if (file.isFile()) {
			ZipFile zip = new ZipFile(file);
			ZipEntry entry = zip.getEntry(myFileName);
			if (entry == null) {
				zip.close();
				return null;
			}
			return zip.getInputStream(entry);
		}
		File item = new File(file, myFileName);
		return item.exists() ? new FileInputStream(item) : null;
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		if (isSuccess() && myPixelBuffer != null) {
			// The texture takes the pixels; the field is nulled so this task holds no reference to
			// them, and the sample size tells the texture how far it was reduced.
			texture.setPixelBufferAndResetPath(myPixelBuffer);
			texture.setSampleSize(mySampleSize);
			myPixelBuffer = null;
		}
	}

	public static class Builder extends TextureBase.Factory {
		/**
		 * Default start reads the picture at half its width and height.
		 */
		public int startSampleSize = 2;
		private final Texture myTexture;
		private final LandscapeInfo myLandscapeInfo;
		private final String myFileName;

		public Builder(Texture texture, LandscapeInfo landscapeInfo, String fileName) {
			myTexture = texture;
			myLandscapeInfo = landscapeInfo;
			myFileName = fileName;
		}

		@Override
		public TextureBase create() {
			// Each call builds a new task with the builder's current startSampleSize.
			return new GrayscaleTextureLoadTask(myTexture, myLandscapeInfo, myFileName, startSampleSize);
		}
	}
}
