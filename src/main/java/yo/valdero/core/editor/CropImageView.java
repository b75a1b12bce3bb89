/*
 * Runs the photo crop editor as a custom View. It keeps a photo and its orientation, and once both
 * the photo and a non-zero view size are known it builds a CropFrameDrawable for the frame and HUD
 * and a PhotoLayer for the movable photo, both sharing one LayersCoordinator. setup can run twice:
 * a call before layout only records the photo, sky colour and bitmap size, and onSizeChanged later
 * calls it again with the stored photo. Drawing paints an optional sky-colour rectangle, then the
 * photo, then the frame on top. Touches reach the PhotoLayer only after setup completes and while
 * no animation runs, and PhotoLayer callbacks are passed on to a CropEventListener.
 */
package yo.valdero.core.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NonNls;

import app.gl.PointF2;

import rs.lib.mp.Crashlytics;
import rs.lib.util.CommonUtils;
import rs.lib.util.DisplayUtil;

import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.valdero.colorkill.ColorKill;
import yo.valdero.ui.ValdeRoLog;

/**
 * View that shows a photo under a crop frame and lets the user move and scale it.
 */
public class CropImageView extends View implements PhotoLayer.PhotoLayerListener {

	/**
	 * Picks the HUD asset in getHudImagePath; setup and setCurrentOrientation overwrite it.
	 */
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Paint colour for the background rectangle; setup replaces it with the value
	 * ColorKill.findSkyColor returns for the photo.
	 */
	private int mSkyColor = -1;
	private Bitmap mHudBitmap;
	private boolean mCropEnabled = true;
	private Bitmap mPhoto;
	private CropEventListener mCropEventListener;

	/**
	 * Created in the field initializer, so the coordinator's constructor reads padding and HUD
	 * height from this view's resources before any size is known.
	 */
	private LayersCoordinator mCoordinator = new LayersCoordinator(this);
	/**
	 * Same shape as the coordinator's frame; onDraw fills it only when the sky background is on
	 * and a photo is set.
	 */
	private Rect mCropRect;
    private PhotoLayer mPhotoLayer;
	private CropFrameDrawable mPreviewLayer;
	/**
	 * Set at the end of a full setup pass, after the layers exist.
	 */
	private boolean mReady;

    private int mDensity;
    private Paint mPaint;
    private boolean mSkyColorBackground;
	private int mPhotoRotation;
	/**
	 * Guards onTouchEvent, because mPhotoLayer is null until setup has run past the size checks.
	 */
	private boolean mSetupDone = false;
	/**
	 * Set when the view has a width but the coordinator still reports no size; the next full pass
	 * reports the late size and clears it.
	 */
	private boolean mSizePending;


    /**
     * Only the paint is created here; the layers wait for setup, which needs both a photo and a
     * laid-out size.
     */
    @SuppressWarnings("UnusedDeclaration")
	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setColor(mSkyColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    /**
     * Decodes the HUD asset chosen for the current orientation. On IOException it logs and keeps
     * the previous mHudBitmap, which is null on the first pass. The stream is closed in finally,
     * and close errors are ignored.
     */
    private void loadHudImage(Context context) {
	    InputStream open = null;
		try {
			open = context.getAssets().open(getHudImagePath());
			mHudBitmap = BitmapFactory.decodeStream(open);
		} catch (IOException e) {
            ValdeRoLog.error("CropImageView", "loadHud: error %s", e);
		} finally {
            if (open != null) {
	            try {
		            open.close();
	            } catch (IOException ignored) {

	            }
            }
		}
	}

	/**
	 * For example, a tablet in landscape gets hud/hud_tablet_landscape.png; any orientation other
	 * than landscape or portrait falls back to the phone portrait asset.
	 */
	private String getHudImagePath() {
		String path;
		switch (mOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				path = DisplayUtil.isTablet(getContext()) ? "hud/hud_tablet_landscape.png" : "hud/hud_phone_landscape.png";
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				path = DisplayUtil.isTablet(getContext()) ? "hud/hud_tablet.png" : "hud/hud_phone.png";
				break;
			default:
				path = "hud/hud_phone.png";
				break;
		}
		return path;
	}

	@Override
	public void onPhotoMoved() {
		if (mCropEventListener != null) {
			mCropEventListener.onPhotoMoved();
		}
	}

	/**
	 * A scaling step is reported to the listener through onPhotoMoved, not onPhotoScaling.
	 */
	@Override
	public void onPhotoScaling() {
		if (mCropEventListener != null) {
			mCropEventListener.onPhotoMoved(); //hide previous popup menu
		}
	}

	public boolean isReady() {
		return mReady;
	}

	/**
	 * The photo, orientation, sky colour and bitmap size are stored on every call. Everything
	 * after the size checks runs only after layout, and each such pass reloads the HUD and
	 * rebuilds both layers, which resets the photo to the coordinator's start matrix.
	 */
	public void setup(Bitmap photo, int orientation) {
		ValdeRoLog.info("CropImageView", "setup: orientation=%d", orientation);
		mOrientation = orientation;
		mSkyColor = ColorKill.findSkyColor(photo);
		mPaint.setColor(mSkyColor);
		mCoordinator.setBitmapSize(photo.getWidth(), photo.getHeight());
		mDensity = DisplayUtil.getSmallestWidthDp(getContext());
		mPhoto = photo;
		// getWidth() is 0 before layout, so this early return applies until the view is laid out.
		if (getWidth() == 0) {
			ValdeRoLog.info("CropImageView", "setup: size NOT known yet");
			return;
		}
		CommonUtils.throwIfFalse(mCoordinator.getViewSize().x > 0, "View size is NOT set yet");
		// Layout has happened but the coordinator has no size, so the problem is recorded and the
		// layers are not built.
		if (mCoordinator.getViewSize().x <= 0) {
			@NonNls String message = "View size is NOT set yet";
			Crashlytics.Companion.recordException(new IllegalStateException(message));
			mSizePending = true;
			return;
		}

		CommonUtils.throwIfTrue(mSizePending, "View size arrived after initialization done");
		// A later pass that finds the flag set reports the late size, then clears the flag and
		// continues building.
		if (mSizePending) {
			@NonNls String message = "View size arrived after initialization done";
			Crashlytics.Companion.recordException(new Exception(message));
			mSizePending = false;
		}


		// Must run before the frame drawable is created, because the HUD bitmap is passed to its
		// constructor.
		loadHudImage(getContext());

		mPreviewLayer = new CropFrameDrawable(getContext(), mCoordinator, orientation, mHudBitmap, new Rect(0, 0, getWidth(), getHeight()));
		// The frame's crop padding becomes the coordinator's content size, which
		// getStartPhotoMatrix divides by. This has to come before the PhotoLayer is built, since
		// its constructor asks for the start matrix.
		PointF2 contentSize = mPreviewLayer.getCropPadding();
		mCoordinator.setContentSize(contentSize);

		// The constructor registers the layer with the coordinator and submits its start matrix.
		mPhotoLayer = new PhotoLayer(getContext(), mCoordinator, photo);
		mPhotoLayer.setListener(this);

		// Insets by padding on top, left and right and by the HUD height at the bottom, matching
		// computeFrame. Example: a 1080×1920 view with padding 30 and HUD 200 gives (30, 30, 1050,
		// 1720).
		mCropRect = new Rect();
		mCropRect.top = mCoordinator.getPadding();
		mCropRect.left = mCoordinator.getPadding();
		mCropRect.right = getWidth() - mCoordinator.getPadding();
		mCropRect.bottom = getHeight() - mCoordinator.getHudHeight();
		mSetupDone = true;
		invalidate();
		mReady = true;
		// The listener is told only after mReady is true, so it can query crop values.
		if (mCropEventListener != null) {
			mCropEventListener.onPhotoScaling();
		}
	}

	/**
	 * Returns the frame rectangle mapped back into bitmap pixels through the inverse photo matrix.
	 */
	public Rect getCrop() {
		return mCoordinator.getCropRect();
	}

	public PointF getPhotoPivot() {
		return mCoordinator.getPhotoPivot();
	}

	public float getPhotoScale() {
		return mCoordinator.getPhotoScale();
	}

	/**
	 * Needs a completed setup, because mPreviewLayer is created there.
	 */
	public Rect getPreviewFrameRect() {
		return mPreviewLayer.getInnerRect();
	}

	/**
	 * Scales the frame's crop padding by toScreenLength, that is length × base scale × sample
	 * size. Example: padding x 100 with base scale 2 and sample size 1 gives 200.
	 */
	public PointF2 getUndisclosedSize() {
		PointF2 undisclosedSize = mPreviewLayer.getCropPadding();
		undisclosedSize.y = mCoordinator.toScreenLength(undisclosedSize.y);
		undisclosedSize.x = mCoordinator.toScreenLength(undisclosedSize.x);
		ValdeRoLog.info("CropImageView", "getUndisclosedSize: w=%f, h=%f", undisclosedSize.x,
				undisclosedSize.y);
		return undisclosedSize;
	}


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
	    // mPreviewLayer is null if setup never reached the layer-building step.
	    if (mPreviewLayer!=null) {
		    mPreviewLayer.recycleBitmaps();
	    }
    }

    /**
     * Order gives the stacking: background rectangle, then photo, then the frame and HUD over it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
		if (mSkyColorBackground && mPhoto!=null && mPaint != null) {
			canvas.drawRect(mCropRect, mPaint);
		}
		if (mPhotoLayer != null) {
            mPhotoLayer.drawPhoto(canvas);
        }

		if (mPreviewLayer != null) {
			mPreviewLayer.draw(canvas);
		}
	}

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		ValdeRoLog.info("CropImageView", "onSizeChanged: width=%d, height=%d, oldw=%d, oldh=%d",
				w, h, oldw, oldh);
		// The size is stored before anything else, so the coordinator check in setup passes on the
		// rerun.
		mCoordinator.setViewSize(w, h);
		if (mPhoto == null) {
			ValdeRoLog.info("CropImageView", "onSizeChanged: photo NOT set yet");
			return;
		}
		// A recycled bitmap cannot be drawn, so setup is skipped and the layers stay as they were.
		if (mPhoto.isRecycled()) {
			ValdeRoLog.info("CropImageView", "onSizeChanged: photo is set but recycled!!!");
			return;
		}
		setup(mPhoto, mOrientation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch go to other views while cropping is off.
		if (!mCropEnabled) {
			return false;
		}
        // mSetupDone is tested before mPhotoLayer is used, and short-circuiting keeps the null
        // layer from being touched before setup.
        return !mCoordinator.isAnimating()
				&& mSetupDone
				&& mPhotoLayer.handleTouch(event);
    }

	public void setCropEnabled(boolean cropEnabled) {
		mCropEnabled = cropEnabled;
	}

	public void setCropEventListener(CropEventListener cropEventListener) {
		mCropEventListener = cropEventListener;
	}

	/**
	 * Affects only the HUD asset and the orientation used when onSizeChanged reruns setup.
	 */
	public void setCurrentOrientation(int orientation) {
		this.mOrientation = orientation;
	}

    /**
     * getStartPhotoMatrix reads this, so it must be set before setup's full pass to affect the
     * first placement.
     */
    public void setLandscapeOrientationInfo(LandscapeManifest.OrientationInfo info) {
        ValdeRoLog.info("CropImageView", "setLandscapeOrientationInfo: info=%s", info);
        mCoordinator.setOrientationInfo(info);
    }

	/**
	 * The coordinator uses rotation for the start matrix, base scale and pivot; set it before
	 * setup so the first placement uses it.
	 */
	public void setPhotoRotation(int rotation) {
		mPhotoRotation = rotation;
		mCoordinator.setPhotoRotation(mPhotoRotation);
	}

	/**
	 * Sample size between the displayed bitmap and the real photo; the coordinator multiplies
	 * pivot and length results by it and divides scale by it.
	 */
	public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        ValdeRoLog.info("CropImageView", "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
        mCoordinator.setRealPhotoSampleSize(realPhotoSampleSize);
    }

	public void setSkyColorBackground(boolean skyColorBackground) {
		mSkyColorBackground = skyColorBackground;
	}

	public void release() {
		// nothing to do
	}

	public interface CropEventListener {
		void onPhotoMoved();

		void onPhotoScaling();
	}

}
