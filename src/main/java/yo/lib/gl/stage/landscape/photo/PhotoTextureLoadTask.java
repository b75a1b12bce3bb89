/*
 * Loads a landscape photo and an optional mask from one of four sources: a zip behind a content
 * URI, app assets, a local zip file, or a local directory. It cuts the masked area out of the
 * photo, can soften the edges, and hands the pixels to a texture as a pixel buffer. doStart
 * prepares the renderer's thread controller and starts a loader thread. loadBitmaps then picks the
 * source, estimates a sample size from the screen, and decodes and composes the images, doubling
 * the sample size after each OutOfMemoryError up to 16. The outcome is posted to the thread
 * controller, where finish or errorFinish runs, and doFinish gives the buffer to the texture or
 * releases it.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.bitmap.BitmapUtils;
import app.bitmap.IntBufferPixelBuffer;
import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import app.gl.GlRenderer;
import app.gl.Texture;
import app.gl.TextureBase;
import util.MemoryInfo;

import rs.lib.mp.AppContext;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.RsError;
import rs.lib.mp.deferred.ThreadController;
import rs.lib.mp.support.FileUtils;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

/**
 * The bitmap and buffer fields are written on the loader thread and read after the posted finish
 * or error runs.
 */
class PhotoTextureLoadTask extends TextureBase {
	/**
	 * Divisor for the outline blur: a 1000x600 picture shrinks to 500x300 and is scaled back,
	 * which softens its edges.
	 */
	private static final int BLUR_FACTOR = 2;
	/**
	 * Passed to createPixelBuffer; Builder sets it to 0 for the night view id.
	 */
	public int transparentPixelColor = 0xffffff;
	/**
	 * When true, renderLandscapeBitmap keeps an alpha-only copy of the mask, returned by
	 * getMaskBitmap8.
	 */
	public boolean createMaskBitmap8 = false;
	private ZipFile myZipFile;
	private LandscapeViewInfo myLandscapeViewInfo;
	private File myLandscapeDir;
	/**
	 * Upper bound of the retry loop; sample sizes double from the estimate, and going past 16
	 * fails the load.
	 */
	public static final int MAX_SAMPLE_SIZE = 16;
	/**
	 * Also handed to the texture in doFinish, so it must match the size the decode actually used.
	 */
	private int mySampleSize;
	private IntBufferPixelBuffer myPixelBuffer;
	private Bitmap myPictureBitmap;
	private Bitmap myMaskBitmap;
	private Bitmap myMaskBitmap8;
	/**
	 * The source flags are set in loadBitmaps; openInputStream checks them in the order content
	 * URI, assets, zip file, directory.
	 */
	private boolean myIsContentUrl;
	private boolean isAssetsUrl;
	private boolean myCleanAlphaForFirstPixelRow = false;

	public void setCleanAlphaForFirstPixelRow(boolean value) {
		myCleanAlphaForFirstPixelRow = value;
	}

	public PhotoTextureLoadTask(Texture texture, LandscapeViewInfo landscapeInfo) {
		super(texture);
		myLandscapeViewInfo = landscapeInfo;
		setName("PhotoTextureLoadTask, url=" + landscapeInfo.getLandscapeInfo().getId());
		texture.setName(getName());
		setUserCanRetryAfterError(true);
	}

	/**
	 * The finally closes the zip on every exit path of loadBitmaps; doRetry calls this again,
	 * which re-resolves the source.
	 */
	private void load() {
		new Thread(() -> {
			try {
				loadBitmaps();
			} finally {
				closeZipFile();
			}
		}).start();
	}

	private void closeZipFile() {
		if (myZipFile == null) return;
		try {
			myZipFile.close();
		} catch (IOException e) {
			// ignore
		}
		myZipFile = null;
	}

		/**
		 * Runs on the loader thread and must end in exactly one call to onBitmapsThreadError or
		 * onBitmapsThreadSuccess.
		 */
		private void loadBitmaps() {
			LandscapeInfo lvi = myLandscapeViewInfo.getLandscapeInfo();
			try {
				// Content and asset ids are checked before the local path, so such landscapes
				// never touch myZipFile or myLandscapeDir.
				if (LandscapeInfo.isContentUrl(lvi.getId())) {
					myIsContentUrl = true;
				} else if (LandscapeInfo.isAssetsUrl(lvi.getId())) {
					isAssetsUrl = true;
				} else {
					String localPath = lvi.getLocalPath();
					File file = new File(localPath);
					// A regular file is opened as a zip archive; any other path is used as a
					// directory of loose files.
					if (file.isFile()) {
						if (!file.exists()) {
							onBitmapsThreadError(new RsError("error", "file NOT found " + localPath));
							return;
						}
						myZipFile = new ZipFile(file.getAbsolutePath());
					} else {
						myLandscapeDir = file;
					}
				}
			} catch (FileNotFoundException fnfe) {
				onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleStrings.translate("Error"), fnfe.getMessage()));
				return;
			} catch (IOException ioe) {
				onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleStrings.translate("Error"), ioe.getMessage()));
				return;
			}

			mySampleSize = 1;
			InputStream inputStream = null;
			try {
				inputStream = openInputStream("photo.jpg");
				if (inputStream == null) {
					onBitmapsThreadError(new RsError("error", "Can't open photo.jpg"));
					return;
				}
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				// A bounds-only decode reads the dimensions without allocating pixels. The probe
				// always opens photo.jpg, even when readPhoto later opens an id-prefixed name.
				BitmapFactory.decodeStream(inputStream, null, opt);
				IoUtils.closeSilently(inputStream);
				int width = DeviceProfile.getWidthPx();
				int height = DeviceProfile.getHeightPx();
				// The photo width is divided by the larger screen side and floored, then passed to
				// floorPowerOfTwo. For example, 4000 / 2280 floors to 1. A photo narrower than the
				// screen gives 0.
				mySampleSize = rs.lib.util.CommonUtils.floorPowerOfTwo((int)Math.floor((float)opt.outWidth/Math.max(width, height)));
			} catch (IOException io) {
				IoUtils.closeSilently(inputStream);
				onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleStrings.translate("Error"), io.getMessage()));
				return;
			} catch (IllegalArgumentException ia) {
				IoUtils.closeSilently(inputStream);
				onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleStrings.translate("Error"), ia.getMessage()));
				return;
			}


			// retry with a doubled sample size while memory runs out
			while (mySampleSize <= MAX_SAMPLE_SIZE) {
				// Each pass decodes the photo, reads the mask at the photo's decoded size,
				// composes them and builds the pixel buffer. An IOException ends the load with no
				// retry. An OutOfMemoryError falls through to the doubling, and the finally frees
				// any bitmaps still held.
				try {
					myPictureBitmap = readPhoto();
					rs.lib.util.CommonUtils.throwIfNull(myPictureBitmap, "Can't load bitmap");
					if (myPictureBitmap == null) {
						DebugLog.assertFailure("Can't load bitmap");
						onBitmapsThreadError(new RsError("error", "Can't load landscape"));
						return;
					}
					if (myMaskBitmap != null) myMaskBitmap.recycle();
					// Rotation 0 is passed because readPhoto has already applied the EXIF rotation
					// to the photo.
					myMaskBitmap = readMask(myPictureBitmap, 0); //rotated at load
					if (myPictureBitmap == null) throw new RuntimeException("myPictureBitmap is null");
					Bitmap bitmap = renderLandscapeBitmap();
					if(bitmap == null) {
						throw new RuntimeException("landscapeBitmap is null, landscape.url=" + lvi.getId());
					}
					// The composed bitmap is recycled once the buffer exists. break keeps
					// mySampleSize at the value that succeeded.
					myPixelBuffer = rs.lib.gl.TextureUtil.createPixelBuffer(bitmap, getName(), transparentPixelColor);
					bitmap.recycle();
					break;
				} catch (IOException ioe) {
					onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleStrings.translate("Error"), ioe.getMessage()));
					return;
				} catch (OutOfMemoryError e) {
					// pass
				} finally {
					recycleBitmaps();
				}
				mySampleSize *= 2;
			}
			// The loop ends only through break, return or exceeding the maximum, so reaching this
			// branch means every try ran out of memory.
			if (mySampleSize > MAX_SAMPLE_SIZE) {
				onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleStrings.translate("Landscape load error")));
			}
			else {
				// Writes 0, a fully transparent pixel, into the first width entries of the backing
				// array.
				if (myCleanAlphaForFirstPixelRow) {
					int[] pixels = ((IntBuffer)myPixelBuffer.getBuffer()).array();
					int width = myPixelBuffer.getWidth();
					for (int i = 0; i < width; i++) {
						pixels[i] = 0;
					}
				}
				onBitmapsThreadSuccess();
			}
		}

	/**
	 * The error is posted so errorFinish runs on the controller's thread rather than the loader
	 * thread.
	 */
	private void onBitmapsThreadError(final RsError error) {
		getThreadController().post(()->{
			DebugLog.lastFlushTime--;
			errorFinish(error);
		});
	}

	/**
	 * If the controller is disposed, nothing is posted. If the task has already finished, for
	 * example by cancellation, the bitmaps are freed and the buffer is released unless the task
	 * succeeded. The posted block repeats this check because the task may finish between the post
	 * and its run.
	 */
	private void onBitmapsThreadSuccess() {
		if (getThreadController().isDisposed()) {
			if (isFinished()) {
				recycleBitmaps();
				if (!isSuccess()) {
					releasePixelBuffer();
				}
			}
			return;
		}
		getThreadController().post(()->{
			DebugLog.lastFlushTime--;
			if (isFinished()) {
				recycleBitmaps();
				if (!isSuccess()) {
					releasePixelBuffer();
				}
				return;
			}
			finish();
		});
	}

	/**
	 * Returns null when the entry or file is absent; callers treat null as a missing file. For a
	 * content URI the zip is scanned in order, and the returned ZipInputStream reads only the
	 * matching entry's bytes.
	 */
	private InputStream openInputStream(String file) throws IOException {
		Context context = SystemContext.requireInstance().getContext();
		if (myIsContentUrl) {
			String contentUrl = myLandscapeViewInfo.getLandscapeInfo().getId();
			InputStream input = context.getContentResolver().openInputStream(Uri.parse(contentUrl));
			ZipInputStream zipInput = new ZipInputStream(input);
			ZipEntry zipEntry;
			while((zipEntry = zipInput.getNextEntry()) != null) {
				if(zipEntry.getName().equals(file)) return zipInput;
			}
			zipInput.close();
			return null;
		}
		if (isAssetsUrl) {
			String path = myLandscapeViewInfo.getLandscapeInfo().getLocalPath() + "/" + file;
			return AppContext.context.getAssets().open(path);
		}

		if (myZipFile != null) {
			ZipEntry entry = myZipFile.getEntry(file);
			if (entry == null) return null;
			return myZipFile.getInputStream(entry);
		}

		File item = new File(myLandscapeDir, file);
		if (!item.exists()) return null;
		return new FileInputStream(item);
	}

	/**
	 * The whole file is read into memory so the EXIF rotation and the decode use one copy without
	 * reopening the stream. The bitmap is mutable so renderLandscapeBitmap can draw into it. An
	 * OutOfMemoryError frees any partial bitmap and is rethrown to the retry loop.
	 */
	private Bitmap readPhoto() throws IOException {
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = mySampleSize;
		options.inMutable = true;

		try {
			String name = "photo.jpg";
			String id = myLandscapeViewInfo.getId();
			if (id != null) {
				name = id + "_photo.jpg";
			}
			InputStream in = openInputStream(name);
			if (in == null) throw new IOException("Error opening stream for " + name);
			byte[] bytes = FileUtils.readAllBytes(in);
			in.close();

			int rotation = ExifUtils.getRotation(new ByteArrayInputStream(bytes));
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

			if (bitmap == null) {
				// Deletes the undecodable file so that a later retry does not decode the same
				// bytes again.
				removeBrokenFile(name);
				throw new IOException("Can't load photo");
			}

			return BitmapUtils.rotateBitmap2(bitmap, rotation);
		} catch (OutOfMemoryError om) {
			if (bitmap != null) bitmap.recycle();
			throw om;
		}
	}

	/**
	 * Fields are nulled, so repeated calls are harmless. Bitmaps that renderLandscapeBitmap hands
	 * on are cleared from the fields first, so the composed result is not freed here.
	 */
	private void recycleBitmaps() {
		if (myPictureBitmap != null) {
			myPictureBitmap.recycle();
			myPictureBitmap = null;
		}

		if (myMaskBitmap != null) {
			myMaskBitmap.recycle();
			myMaskBitmap = null;
		}
	}

	/**
	 * Used whenever the buffer will not reach the texture, so its memory is given back under the
	 * task name.
	 */
	private void releasePixelBuffer() {
		if (myPixelBuffer != null) {
			myPixelBuffer.release(getName());
			myPixelBuffer = null;
		}
	}

	/**
	 * Only directory sources delete files; archives are left untouched.
	 */
	private void removeBrokenFile(String name) {
		if (myZipFile != null) return;
		File file = new File(myLandscapeDir, name);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * DST_OUT keeps picture pixels with alpha = picture alpha × (1 − mask alpha), so opaque mask
	 * areas become holes. The mask blur radius is blurRadius × 24 + 1; for example, 0.5 gives 13.
	 */
	private Bitmap renderLandscapeBitmap() {
		LandscapeInfo info = myLandscapeViewInfo.getLandscapeInfo();
		Bitmap pictureBitmap = myPictureBitmap;
		String landscapeLocalPath = info.getLocalPath();
		if(pictureBitmap.getWidth() <=0 || pictureBitmap.getHeight() <=0) {
			throw new RuntimeException("Unexpected bitmap dimensions, width=" + pictureBitmap.getWidth() + ", height=" + pictureBitmap.getHeight() + ", landscapeLocalPath=" + landscapeLocalPath);
		}
		// Without a mask the photo is returned as is, and myPictureBitmap stays set.
		if (myMaskBitmap == null) return pictureBitmap;
		// Lets the picture keep the alpha that the mask cuts out.
		pictureBitmap.setHasAlpha(true);
		Bitmap maskForRendering = myMaskBitmap;
		float blurRadius = myLandscapeViewInfo.getManifest().getBlurRadius();
		boolean needBlurMask = blurRadius > 0;
		if (needBlurMask) {
			maskForRendering = yo.lib.utils.BlurUtil.blurWithSampling(SystemContext.requireInstance().getContext(), maskForRendering, blurRadius * 12 * 2 + 1, 1);
		}

		Canvas canvas = new Canvas();
		canvas.setBitmap(pictureBitmap);
		Paint opaquePaint = new Paint();
		opaquePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		canvas.drawBitmap(maskForRendering, 0, 0, opaquePaint);
		// Only the blurred copy is recycled here, because the original mask is still needed for
		// extractAlpha.
		if (needBlurMask) maskForRendering.recycle();
		if (createMaskBitmap8) {
			myMaskBitmap8 = myMaskBitmap.extractAlpha();
		}
		myMaskBitmap.recycle();
		myMaskBitmap = null;

		boolean doOutlineBlur = myLandscapeViewInfo.getManifest().isOutlineBlurRequired();
		if (doOutlineBlur) {
			Bitmap blur1 = null;
			Bitmap blur2 = null;
			try {
				blur1 = Bitmap.createScaledBitmap(pictureBitmap, pictureBitmap.getWidth() / BLUR_FACTOR, pictureBitmap.getHeight() / BLUR_FACTOR, true);
				// A null scaled bitmap is turned into OutOfMemoryError so the retry loop treats it
				// like a memory failure.
				if (blur1 == null) {
					Crashlytics.setString("landscapeId", myLandscapeViewInfo.getLandscapeInfo().getId());
					throw new OutOfMemoryError("blur1 is null");
				}
				blur2 = Bitmap.createScaledBitmap(blur1, pictureBitmap.getWidth(), pictureBitmap.getHeight(), true);
				if (blur2 == null) {
					Crashlytics.setString("landscapeId", myLandscapeViewInfo.getLandscapeInfo().getId());
					throw new OutOfMemoryError("blur2 is null");
				}
			}
			catch(OutOfMemoryError e) {
				if(blur1 != null) blur1.recycle();
				throw e;
			}
			blur1.recycle();

			Canvas finalCanvas = new Canvas();
			Paint madePaint = new Paint();
			finalCanvas.setBitmap(blur2);
			// SRC_ATOP keeps the blurred copy's alpha and draws the sharp picture colours inside
			// it, so only the outline becomes soft.
			madePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			finalCanvas.drawBitmap(pictureBitmap, 0, 0, madePaint);
			pictureBitmap.recycle();
			pictureBitmap = blur2;
		}
		// Cleared so the loop's finally does not recycle the bitmap being returned.
		myPictureBitmap = null;

		return pictureBitmap;
	}

	/**
	 * Rewinds to the mark, or reopens the file if reset fails. Callers must use the returned
	 * stream.
	 */
	private InputStream resetStream(InputStream inputStream, String file) throws IOException {
		try {
			inputStream.reset();
		}
		catch(IOException e) {
			IoUtils.closeSilently(inputStream);
			inputStream = openInputStream(file);
		}
		return inputStream;
	}

    /**
     * Returns null when no mask file exists, or when the decode fails after an error has been
     * reported.
     */
    public Bitmap readMask(Bitmap bitmap, int rotation) throws IOException {

        Bitmap maskBitmap = null;
		String maskFile = "mask.png";
		String id = myLandscapeViewInfo.getId();
		if (id != null) {
			maskFile = id + "_mask.png";
		}
		InputStream inputStream = null;
		boolean scalingRequired = false;
		try {
			inputStream = openInputStream(maskFile);
		}
		catch(FileNotFoundException e) {
			// no mask
			IoUtils.closeSilently(inputStream);
			return null;
		}
		catch (IllegalArgumentException ia) {
			onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleStrings.translate("Landscape load error"), ia.getMessage()));
			IoUtils.closeSilently(inputStream);
			return null;
		}
        try {
            if (inputStream == null) {
                // no mask
                return null;
            }
			BitmapFactory.Options opt = new BitmapFactory.Options();

			opt.inJustDecodeBounds = true;
			if(!inputStream.markSupported()) inputStream = new BufferedInputStream(inputStream);
			// available() is the mark limit; if the bounds decode reads past it, reset fails and
			// resetStream reopens the file.
			inputStream.mark(inputStream.available());
            BitmapFactory.decodeStream(inputStream, null, opt);
            int width = opt.outWidth;
			int height = opt.outHeight;
			inputStream = resetStream(inputStream, maskFile);

			BitmapFactory.Options op = new BitmapFactory.Options();

			// A mask 4000 wide over a 1000-wide photo rounds to 4 and samples at 4. A 3000-wide
			// mask gives 3, floored to 2, which yields 1500 with no rescale.
			if (height >= bitmap.getHeight() && width >= bitmap.getWidth()) {
				op.inSampleSize = toNearestPower2(Math.round((float) width / bitmap.getWidth()), false);
			} else {
				op.inSampleSize = 1;
				scalingRequired = true;
			}
			inputStream = resetStream(inputStream, maskFile);
			maskBitmap = BitmapFactory.decodeStream(inputStream, null, op);
            if (maskBitmap == null) {
				removeBrokenFile(maskFile);
				LandscapeInfo info = myLandscapeViewInfo.getLandscapeInfo();
				String message = "BitmapFactory.decodeStream() produced null, inputStream=" + inputStream + ", opt=" + op + ", landscape.url=" + info.getId();
				DebugLog.analyticsAssert2("mask_decode_error", "url=" + info.getId());
				onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleStrings.translate("Landscape load error"), message));
				return null;
			}
			// Only masks smaller than the photo are rescaled; for example, a 500-wide mask over a
			// 1000-wide photo gives factor 2.
			float factor = scalingRequired ? (float)bitmap.getWidth() / width : 1; 

            if (rotation != 0 || factor > 1) {
                try {
                    Matrix m = new Matrix();

                    m.setRotate(rotation);
                    m.setScale(factor, factor);

                    // createBitmap makes a new bitmap, so the old mask is recycled and replaced.
                    Bitmap oriented = Bitmap.createBitmap(maskBitmap, 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight(), m, false);
                    maskBitmap.recycle();
                    maskBitmap = oriented;
                } catch (NullPointerException npe) {
					double availableMemorySize = MemoryInfo.getAvailableMb();
					int[] screenSize = rs.lib.util.DisplayUtil.getScreenSize(SystemContext.requireInstance().getContext());
					DebugLog.analyticsAssert2(
							"NPE in readMask 2",
							"available memory: " + availableMemorySize +
							";" + "display: w=" + screenSize[0] + "h=" + screenSize[1] + ";" +
							String.format("mySampleSize: %d", mySampleSize) + ";" +
							String.format("photo: w=%d, h=%d", bitmap.getWidth(), bitmap.getHeight()) + ";" +
							String.format("mask: w=%d, h=%d", maskBitmap.getWidth(), maskBitmap.getHeight()) + ";" +
							String.format("orientation: %d", rotation) + ";");

					// Converted to OutOfMemoryError so the retry loop tries a larger sample size
					// after the diagnostics are logged.
					throw new OutOfMemoryError("NPE in read mask"); //dont make NPE
                }
            }
			return maskBitmap;
		} catch (OutOfMemoryError om) {
            if (maskBitmap != null) {
                maskBitmap.recycle();
            }

            throw om;
        }
		catch (IllegalArgumentException ia) {
			onBitmapsThreadError(new RsError("error", rs.lib.mp.locale.LocaleStrings.translate("Landscape load error"), ia.getMessage()));
			return maskBitmap;
		}
		finally {
			// Closes the current stream, including one reopened by resetStream.
			IoUtils.closeSilently(inputStream);
		}
	}

	/**
	 * The log base 2 is rounded down or up. For example, 6 gives 2.585, so 4, or 8 when up is
	 * true; a non-positive target gives 1.
	 */
	public static int toNearestPower2(int target, boolean up) {
		if (target <= 0) return 1;
		double factor = Math.log(target) / Math.log(2);
		int closest = (int)Math.pow(2, up ? Math.ceil(factor) : Math.floor(factor));
		return closest;
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		if (!isCancelled() && getError() == null) {
			texture.setPixelBufferAndResetPath(myPixelBuffer);
			myPixelBuffer = null;
			texture.setSampleSize(mySampleSize);
		}
		else {
			releasePixelBuffer();
		}
	}

	@Override
	protected void doRetry(boolean weak) {
		load();
	}

	@Override
	protected void doStart() {
		GlRenderer renderer = texture.getTextureManager().getRenderer();
		if (renderer == null) {
			Crashlytics.recordException(new IllegalStateException("PixiRenderer is null"));
			errorFinish(new RsError("error", "disposing"));
			return;
		}
		ThreadController threadController = renderer.getThreadController();
		if(threadController == null) {
			errorFinish(new RsError("error", "disposing"));
			return;
		}
		threadController.prepare();
		load();
	}

	/**
	 * Null unless createMaskBitmap8 was set and a mask was found and applied.
	 */
	public Bitmap getMaskBitmap8() {
		return myMaskBitmap8;
	}

	/**
	 * Builds configured tasks; the night view id gets transparentPixelColor 0, and the first-row
	 * flag is copied over.
	 */
	public static class Builder extends TextureBase.Factory {
		public boolean cleanAlphaForFirstPixelRow = false;
		private final Texture myTexture;
		private final LandscapeViewInfo myLandscapeViewInfo;

		public Builder(Texture texture, LandscapeViewInfo landscapeInfo) {
			myTexture = texture;
			myLandscapeViewInfo = landscapeInfo;
		}

		@Override
		public TextureBase create() {
			PhotoTextureLoadTask task = new PhotoTextureLoadTask(myTexture, myLandscapeViewInfo);
			if (LandscapeViewInfo.ID_NIGHT.equals(myLandscapeViewInfo.getId())) {
				task.transparentPixelColor = 0;
			}

			task.setCleanAlphaForFirstPixelRow(cleanAlphaForFirstPixelRow);
			return task;
		}

	}
}
