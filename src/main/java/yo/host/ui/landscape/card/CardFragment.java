/*
 * Shows one landscape's card image in a fragment. onCreate reads the LandscapeViewItem from the
 * arguments and gets a LandscapeCardViewModel scoped to the parent fragment. bindViews must run
 * after onCreate: it hooks the fragment to the view model's results, sizes both image views and,
 * for non-starred items, starts the first load. Each loading result replaces the held bitmap,
 * recycles the old one and shows the card at once or with a fade-in. reload and the result
 * listener share reloadPending, so a reload asked for during a load runs once that load reports.
 */
package yo.host.ui.landscape.card;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;
import k.a.o.view.ViewExtensionsKt;
import yo.app.animation.ViewAnimator;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.x.ListenerFactory;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public final class CardFragment extends Fragment {
	public static final Companion Companion = new Companion(null);
	/**
	 * Added to the view model's loading results in bindViews and removed in onDestroy. It reveals
	 * any non-null bitmap, then starts a pending reload.
	 */
	private final EventListener<LoadingResult> cardLoadListener;
	private LandscapeCardViewModel viewModel;
	private LandscapeViewItem landscapeItem;
	private ImageView card;
	private ImageView thumbnailCard;
	/**
	 * Set by reload when a load is already running. It is cleared by loadCard when a load actually
	 * starts, and by onDestroy.
	 */
	private boolean reloadPending;
	/**
	 * The bitmap shown on the card, kept so it can be recycled when revealCard replaces it.
	 */
	private Bitmap bitmap;
	/**
	 * Read from the landscape_card_height dimension in onCreate. bindViews subtracts bottomInset
	 * from it to get the height of both image views.
	 */
	private int cardHeight;
	private final String tag = "CardFragment";
	private int bottomInset;
	/**
	 * When true, native landscapes are pinned to the bottom edge and others are centred. When
	 * false, every landscape is centred on both axes.
	 */
	private boolean centered = true;

	public CardFragment() {
		cardLoadListener = ListenerFactory.fromLambda(new Function1() {
			public final void onLoadingResult(LoadingResult loadingResult) {
				// A null result or a null bitmap skips the reveal, but the pending-reload check
				// below still runs.
				if (loadingResult != null) {
					Bitmap bitmap = loadingResult.getBitmap();
					if (bitmap != null) {
						revealCard(bitmap, loadingResult.isInstantReveal());
					}
				}
				DebugLog.logTagged("CardFragment", "onCardLoadingResult: isReloadPending=" + reloadPending);
				// A reload asked for mid-load resumes here, after the running load has reported.
				// If another load is running by then, loadCard leaves the flag set for the next
				// result.
				if (reloadPending) {
					loadCard();
				}
			}

			@Override
			public Object invoke(Object o) {
				onLoadingResult((LoadingResult) o);
				return kotlin.Unit.INSTANCE;
			}
		});
	}

	/**
	 * Puts the bitmap on the card view and fits it with a cover-scale matrix. The sizes come from
	 * thumbnailCard, which shares the card's layout params (see bindViews) and stays visible,
	 * while the card may still be gone.
	 */
	private final void applyCardBitmap(Bitmap bitmapIn) {
		DebugLog.logTagged(tag, "applyCardImageWithTransformation");
		ImageView imageView = this.card;
		if (imageView == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeCard");
		}
		imageView.setImageBitmap(bitmapIn);
		ImageView imageView2 = this.thumbnailCard;
		if (imageView2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
		}
		int width = imageView2.getWidth();
		ImageView imageView3 = this.thumbnailCard;
		if (imageView3 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
		}
		int height = imageView3.getHeight();
		float viewWidth = (float) width;
		float scale = viewWidth / ((float) bitmapIn.getWidth());
		float viewHeight = (float) height;
		float heightScale = viewHeight / ((float) bitmapIn.getHeight());
		// This keeps the larger of the two ratios, so the image covers the view. For example, a
		// 1080x600 view and a 1920x1080 bitmap give 0.5625 and about 0.556. The code keeps 0.5625,
		// which scales the image to 1080x607.5, so overflowX is 0 and overflowY is 7.5.
		if (heightScale > scale) {
			scale = heightScale;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		float scaledWidth = ((float) bitmapIn.getWidth()) * scale;
		float scaledHeight = scale * ((float) bitmapIn.getHeight());
		// overflowX and overflowY are the overflow beyond the view on each axis. They are never
		// negative because the chosen scale makes the image at least as large as the view.
		float overflowX = scaledWidth - viewWidth;
		float overflowY = scaledHeight - viewHeight;
		if (this.centered) {
			LandscapeInfo.Companion companion = LandscapeInfo.Companion;
			LandscapeViewItem landscapeViewItem = this.landscapeItem;
			if (landscapeViewItem == null) {
				Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
			}
			// native landscapes are aligned to the bottom edge
			if (companion.isNative(landscapeViewItem.landscapeId)) {
				// Shifting by the whole vertical overflow lines up the image bottom with the view
				// bottom. With the numbers above, this moves the image up by 7.5 instead of the
				// 3.75 used when centring.
				matrix.postTranslate((overflowX / 2.0f) * -1.0f, overflowY * -1.0f);
			} else {
				matrix.postTranslate((overflowX / 2.0f) * -1.0f, (overflowY / 2.0f) * -1.0f);
			}
		} else {
			matrix.postTranslate((overflowX / 2.0f) * -1.0f, (overflowY / 2.0f) * -1.0f);
		}
		ImageView imageView4 = this.card;
		if (imageView4 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeCard");
		}
		// The image matrix only takes effect while the scale type is MATRIX, so this is set before
		// setImageMatrix.
		imageView4.setScaleType(ImageView.ScaleType.MATRIX);
		ImageView imageView5 = this.card;
		if (imageView5 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeCard");
		}
		imageView5.setImageMatrix(matrix);
	}

	/**
	 * Runs the same cover-scale and alignment steps as applyCardBitmap, but on the thumbnail view
	 * with its own size. It is called through the view model's thumbnail callback set in
	 * bindViews.
	 */
	private final void applyThumbnailBitmap(Bitmap bitmapIn) {
		DebugLog.logTagged(tag, "applyThumbnailBitmapWithTransformation");
		ImageView imageView = this.thumbnailCard;
		if (imageView == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
		}
		imageView.setImageBitmap(bitmapIn);
		ImageView imageView2 = this.thumbnailCard;
		if (imageView2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
		}
		int width = imageView2.getWidth();
		ImageView imageView3 = this.thumbnailCard;
		if (imageView3 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
		}
		int height = imageView3.getHeight();
		float viewWidth = (float) width;
		float scale = viewWidth / ((float) bitmapIn.getWidth());
		float viewHeight = (float) height;
		float heightScale = viewHeight / ((float) bitmapIn.getHeight());
		if (heightScale > scale) {
			scale = heightScale;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		float scaledWidth = ((float) bitmapIn.getWidth()) * scale;
		float scaledHeight = scale * ((float) bitmapIn.getHeight());
		float overflowX = scaledWidth - viewWidth;
		float overflowY = scaledHeight - viewHeight;
		if (this.centered) {
			LandscapeInfo.Companion companion = LandscapeInfo.Companion;
			LandscapeViewItem landscapeViewItem = this.landscapeItem;
			if (landscapeViewItem == null) {
				Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
			}
			if (companion.isNative(landscapeViewItem.landscapeId)) {
				matrix.postTranslate((overflowX / 2.0f) * -1.0f, overflowY * -1.0f);
			} else {
				matrix.postTranslate((overflowX / 2.0f) * -1.0f, (overflowY / 2.0f) * -1.0f);
			}
		} else {
			matrix.postTranslate((overflowX / 2.0f) * -1.0f, (overflowY / 2.0f) * -1.0f);
		}
		ImageView imageView4 = this.thumbnailCard;
		if (imageView4 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
		}
		imageView4.setScaleType(ImageView.ScaleType.MATRIX);
		ImageView imageView5 = this.thumbnailCard;
		if (imageView5 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
		}
		imageView5.setImageMatrix(matrix);
	}

	public final void bindViews(View view) {
		Intrinsics.checkNotNullParameter(view, "view");
		LandscapeCardViewModel landscapeCardViewModel = this.viewModel;
		if (landscapeCardViewModel == null) {
			Intrinsics.throwUninitializedPropertyAccessException("viewModel");
		}
		// Registering here rather than in onCreate means results only arrive once the views below
		// are being bound.
		landscapeCardViewModel.getLoadingResult().addListener(this.cardLoadListener);
		LandscapeCardViewModel landscapeCardViewModel2 = this.viewModel;
		if (landscapeCardViewModel2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("viewModel");
		}
		landscapeCardViewModel2.setThumbnailCallback(new Function1() {
			@Override
			public final Object invoke(Object o) {
				Bitmap it = (Bitmap) o;
				Intrinsics.checkNotNullParameter(it, "it");
				applyThumbnailBitmap(it);
				return kotlin.Unit.INSTANCE;
			}
		});
		View findViewById = view.findViewById(yo.app.R.id.blurred_card);
		Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.blurred_card)");
		this.thumbnailCard = (ImageView) findViewById;
		ImageView imageView = this.thumbnailCard;
		if (imageView == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
		}
		// Both views get a height of cardHeight minus bottomInset. For example, 600 minus 48 gives
		// 552, so setBottomInset must be called before this method to have any effect.
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.cardHeight - this.bottomInset));
		View findViewById2 = view.findViewById(yo.app.R.id.card);
		Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.card)");
		this.card = (ImageView) findViewById2;
		ImageView imageView2 = this.card;
		if (imageView2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeCard");
		}
		ImageView imageView3 = this.thumbnailCard;
		if (imageView3 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
		}
		// The card takes the thumbnail's own params object, so the two images stack exactly. This
		// is also what lets applyCardBitmap measure the thumbnail instead of the card.
		imageView2.setLayoutParams(imageView3.getLayoutParams());
		ImageView imageView4 = this.card;
		if (imageView4 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeCard");
		}
		// The card stays gone until revealCard shows it or fades it in over the thumbnail.
		ViewExtensionsKt.setVisibleOrGone(imageView4, false);
		ImageView imageView5 = this.thumbnailCard;
		if (imageView5 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
		}
		imageView5.setImageDrawable(null);
		LandscapeViewItem landscapeViewItem = this.landscapeItem;
		if (landscapeViewItem == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
		}
		// Starred items skip the automatic first load and load only when reload is called.
		if (!landscapeViewItem.starred) {
			ImageView imageView6 = this.thumbnailCard;
			if (imageView6 == null) {
				Intrinsics.throwUninitializedPropertyAccessException("landscapeThumbnailCard");
			}
			// Posting puts the load on the view's message queue, so it starts after bindViews
			// returns rather than inside it.
			imageView6.post(new Runnable() {
				@Override
				public final void run() {
					loadCard();
				}
			});
		}
	}

	/**
	 * Starts a view-model load only when none is running, and clears reloadPending when it does.
	 * While a load is running it does nothing, so a pending flag survives for the result listener.
	 */
	private final void loadCard() {
		LandscapeCardViewModel landscapeCardViewModel = this.viewModel;
		if (landscapeCardViewModel == null) {
			Intrinsics.throwUninitializedPropertyAccessException("viewModel");
		}
		boolean booleanValue = landscapeCardViewModel.getLoading().getValue();
		DebugLog.logTagged(this.tag, "loadCard: isLoading=" + booleanValue);
		if (!booleanValue) {
			this.reloadPending = false;
			LandscapeCardViewModel landscapeCardViewModel2 = this.viewModel;
			if (landscapeCardViewModel2 == null) {
				Intrinsics.throwUninitializedPropertyAccessException("viewModel");
			}
			landscapeCardViewModel2.loadCard();
		}
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		DebugLog.logTagged(this.tag, "onCreate");
		this.cardHeight = getResources().getDimensionPixelSize(yo.app.R.dimen.landscape_card_height);
		Bundle arguments = getArguments();
		if (arguments != null) {
			Parcelable parcelable = arguments.getParcelable("item");
			if (parcelable != null) {
				this.landscapeItem = (LandscapeViewItem) parcelable;
				Fragment parentFragment = getParentFragment();
				if (parentFragment != null) {
					ViewModel viewModel2 = ViewModelProviders.of(parentFragment).get(LandscapeCardViewModel.class);
					Intrinsics.checkNotNullExpressionValue(viewModel2, "ViewModelProviders.of(ch\u2026ardViewModel::class.java)");
					LandscapeCardViewModel landscapeCardViewModel = (LandscapeCardViewModel) viewModel2;
					this.viewModel = landscapeCardViewModel;
					if (landscapeCardViewModel == null) {
						Intrinsics.throwUninitializedPropertyAccessException("viewModel");
					}
					LandscapeViewItem landscapeViewItem = this.landscapeItem;
					if (landscapeViewItem == null) {
						Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
					}
					landscapeCardViewModel.setLandscapeItem(landscapeViewItem);
					return;
				}
				throw new IllegalStateException("Required value was null.");
			}
			throw new IllegalStateException("Required value was null.");
		}
		throw new IllegalStateException("Required value was null.");
	}

	@Override
	public void onDestroy() {
		DebugLog.logTagged(this.tag, "onDestroy");
		LandscapeCardViewModel landscapeCardViewModel = this.viewModel;
		if (landscapeCardViewModel == null) {
			Intrinsics.throwUninitializedPropertyAccessException("viewModel");
		}
		landscapeCardViewModel.dispose();
		LandscapeCardViewModel landscapeCardViewModel2 = this.viewModel;
		if (landscapeCardViewModel2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("viewModel");
		}
		landscapeCardViewModel2.getLoadingResult().removeListener(this.cardLoadListener);
		this.reloadPending = false;
		super.onDestroy();
	}

	/**
	 * If a load is running, this only marks a reload as pending for the result listener to pick
	 * up. Otherwise it starts a load straight away.
	 */
	public final void reload() {
		StringBuilder append = new StringBuilder().append("reload: isLoading=");
		LandscapeCardViewModel landscapeCardViewModel = this.viewModel;
		if (landscapeCardViewModel == null) {
			Intrinsics.throwUninitializedPropertyAccessException("viewModel");
		}
		DebugLog.logTagged(this.tag, append.append(landscapeCardViewModel.getLoading().getValue().booleanValue()).toString());
		LandscapeCardViewModel landscapeCardViewModel2 = this.viewModel;
		if (landscapeCardViewModel2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("viewModel");
		}
		if (landscapeCardViewModel2.getLoading().getValue().booleanValue()) {
			this.reloadPending = true;
			return;
		}
		LandscapeCardViewModel landscapeCardViewModel3 = this.viewModel;
		if (landscapeCardViewModel3 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("viewModel");
		}
		landscapeCardViewModel3.loadCard();
	}

	/**
	 * The new bitmap is applied to the view before the old one is recycled, so the card never
	 * holds a recycled bitmap. An instant reveal just makes the card visible. Otherwise
	 * ViewAnimator fades it in.
	 */
	private final void revealCard(Bitmap newBitmap, boolean instantReveal) {
		DebugLog.logTagged(this.tag, "revealCardWithBitmap: " + newBitmap);
		Bitmap recycleBitmap = this.bitmap;
		this.bitmap = newBitmap;
		applyCardBitmap(newBitmap);
		if (recycleBitmap != null) {
			recycleBitmap.recycle();
		}
		if (instantReveal) {
			ImageView imageView = this.card;
			if (imageView == null) {
				Intrinsics.throwUninitializedPropertyAccessException("landscapeCard");
			}
			ViewExtensionsKt.setVisibleOrGone(imageView, true);
			return;
		}
		ImageView imageView2 = this.card;
		if (imageView2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("landscapeCard");
		}
		new ViewAnimator(imageView2).fadeIn();
	}

	/**
	 * Only read by bindViews when it sizes the image views.
	 */
	public final void setBottomInset(int bottomInset) {
		this.bottomInset = bottomInset;
	}

	/** Kotlin callers reach the companion's factory here (the nested class hides the field there). */
	public static CardFragment newInstance(LandscapeViewItem item) {
		return Companion.newInstance(item);
	}

	/**
	 * The key "item" used by newInstance is the one onCreate reads back from the arguments.
	 */
	public static final class Companion {
		private Companion() {
		}

		public final CardFragment newInstance(LandscapeViewItem item) {
			Intrinsics.checkNotNullParameter(item, "item");
			CardFragment cardFragment = new CardFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("item", item);
			cardFragment.setArguments(bundle);
			return cardFragment;
		}

		public Companion(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}
	}
}
