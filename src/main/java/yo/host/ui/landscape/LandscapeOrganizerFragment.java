/*
 * Shows the landscape organizer screen: a vertical RecyclerView of category rows, each holding a
 * horizontal list of landscape thumbnails, with a card for the current landscape that is kept as
 * the first adapter of a ConcatAdapter. The fragment observes LandscapeOrganizerViewModel's
 * LiveData and signals and turns them into adapter notifications, scrolls, dialogs, toasts,
 * permission requests and startActivityForResult launches, then passes clicks, menu choices and
 * activity and permission results back to the view model. doCreateView builds the views, adapters
 * and every subscription, onViewCreated then starts category loading, and onDestroyView removes
 * the signal listeners and disposes the thumbnail loader. The maps categoryLists and categoryViews
 * are filled while category rows bind, and later events use them to find the inner list to update
 * or scroll.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.android.util.Database;
import util.DensityUtils;
import util.DrawableUtils;
import util.MemoryInfo;
import kit.core.android.util.ToastUtil;
import fragment.FragmentKt;
import k.a.o.view.ViewExtensionsKt;
import app.collect.ListUtil;
import app.gl.PointF2;
import app.host.BaseFragment;
import yo.app.animation.ViewAnimator;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;
import rs.lib.util.DisplayUtil;

import yo.app.ActivityResultController;
import yo.app.PermissionResultCallback;
import yo.app.PermissionUiController;
import yo.app.R;
import yo.app.view.ads.NativeBannerViewController;
import yo.host.StoragePermissionWizard;
import yo.host.nav.UnlockNavigator;
import yo.host.ui.landscape.actionmode.ActionModeController;
import yo.host.ui.landscape.card.CardFragment;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardDialogActivity;
import yo.host.ui.landscape.card.LandscapeCardShareController;
import yo.host.ui.landscape.card.LandscapeCardViewModel;
import yo.host.ui.landscape.cardimage.AbstractThumbnailLoader;
import yo.host.ui.landscape.cardimage.LandscapeShare;
import yo.host.ui.landscape.cardimage.ThumbnailSizer;
import yo.host.ui.landscape.cardimage.loader.ThumbnailLoader;
import yo.host.ui.landscape.category.BannerCategoryViewHolder;
import yo.host.ui.landscape.category.CategoryBaseViewHolder;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category.ErrorLoadingViewHolder;
import yo.host.ui.landscape.category2.LandscapeCardCallback;
import yo.host.ui.landscape.category.LandscapeCardsAdapter;
import yo.host.ui.landscape.category.LandscapeItemBaseViewHolder;
import yo.host.ui.landscape.category.LandscapeItemViewHolder;
import yo.host.ui.landscape.category2.LandscapeThumbnailsViewHolder;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.category.LoadingViewHolder;
import yo.host.ui.landscape.category2.RandomLandscapeCategoryViewHolder;
import yo.host.ui.landscape.category.ThumbnailItemViewHolder;
import yo.host.ui.landscape.dialog.UnlockLandscapeDialog;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.state.model.ActionModeState;
import yo.host.ui.landscape.state.model.ChoiceDialogData;
import yo.host.ui.landscape.state.model.ItemPosition;
import yo.host.ui.landscape.state.model.LandscapeDialogData;
import yo.host.ui.landscape.state.model.LaunchRequest;
import yo.host.ui.landscape.state.model.Notice;
import yo.host.ui.landscape.state.model.PanelState;
import yo.host.ui.landscape.state.model.PermissionRequest;
import yo.host.ui.landscape.state.model.VisibilityState;
import yo.host.ui.landscape.state.model.detail.CategoryState;
import yo.host.ui.landscape.state.model.detail.LandscapeEntry;
import yo.host.ui.landscape.permission.ActivityPermissionChecker;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.ProgressView;

/**
 * The fragment owns two nested adapter levels: CategoryAdapter for the outer rows and one
 * LandscapeItemAdapter per bound category row. Item views take their thumbnail size from cardWidth
 * and their callbacks from getCardListener, so both must be ready before any row binds.
 */
public class LandscapeOrganizerFragment extends BaseFragment {

    static {
        // Runs once when the class loads, before any view is inflated, so vector drawables
        // referenced from resources can be used on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Root of the inflated layout; updateContentPadding looks up the content section through it.
     */
    private View rootView;
    /**
     * Item view of the card row, set in bindCardView; setAuthor and setBottomRightIconVisible look
     * up their child views in it, so they rely on a card having been bound first.
     */
    private View cardView;

    private View contentSection;
    private RecyclerView categoriesList;
    private Button actionButton;
    private Toolbar toolbar;

    private ProgressView progressView;
    /**
     * Set from ThumbnailSizer.getColumnCount in doCreateView and then used as a pixel length: the
     * side of each square thumbnail, the column width in canFitColumns, and the base of the scroll
     * offsets.
     */
    private int cardWidth;
    /**
     * Outer adapter of categoriesList: categoryAdapter is added first, and ensureCardsAdapter
     * later inserts the cards adapter in front of it at index 0.
     */
    private ConcatAdapter concatAdapter;
    private LandscapeCardViewModel cardViewModel;
    private LandscapeOrganizerViewModel landscapesViewModel;
    /**
     * Created only when a storage restoration starts; onActivityResult offers every result to it
     * before the view model.
     */
    private ActivityResultController restorationManager;
    /**
     * Dialog currently shown for a purchase or unlock choice; cleared when that dialog completes
     * or when the view model asks for it to be hidden.
     */
    private AlertDialog dialog;
    /**
     * One pool for all inner horizontal lists, so item views scrolled out in one category row can
     * be reused by another.
     */
    private RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();
    private LandscapeCardsAdapter cardsAdapter;
    private CategoryAdapter categoryAdapter;
    private ThumbnailLoader thumbnailLoader;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Inner item list of each bound category row, keyed by category id; it is the only way
     * onCategoryStateChanged, onItemStateChanged and onThumbnailReady find the list to refresh,
     * and an entry is overwritten when a recycled row binds another category.
     */
    private Map<String, RecyclerView> categoryLists = new HashMap<String, RecyclerView>();
    /**
     * Inner item list keyed by outer adapter position, which scrollToItem needs because scroll
     * events give positions rather than ids.
     */
    private SparseArray<RecyclerView> categoryViews = new SparseArray<RecyclerView>();
    private ActionModeController menuController;
    /**
     * Edit views queued when a category's action view closes; onResume enables each one and
     * empties the list.
     */
    private List<View> pendingViews = new ArrayList<View>();
    /**
     * True between opening the card activity and the next onResume or hide, so onStop keeps banner
     * ads running and onStart skips refreshing them while the card is on top.
     */
    private boolean cardOpened;
    /**
     * Becomes true once scrollToItem has either scrolled or found no scroll necessary, which stops
     * bindCategory from replaying the stored scroll position every time a row binds.
     */
    private boolean scrollNeeded;
    private LandscapeCardCallback cardListener;
    private LandscapeCardShareController popupMenu;

    private StoragePermissionWizard restorationHelper;
    /**
     * Banner row holders keyed by the adapter position at which they were last bound.
     */
    private SparseArray<BannerCategoryViewHolder> bannerHolders = new SparseArray<>();
    private NativeBannerViewController bannerController;
    private Drawable normalIcon;
    private Drawable clockIcon;
    private Drawable backIcon;
    /**
     * Created in doCreateView and released in doDestroy; onRequestPermissionsResult only
     * dispatches while it is non-null.
     */
    private PermissionUiController permissionManager;

    public LandscapeOrganizerFragment() {
        this.setLogTag("LandscapeOrganizerFragment");
    }

    /**
     * Shows the current landscape as the card when visible, otherwise empties the cards adapter,
     * and then recolours the toolbar to match.
     */
    private void updateCardVisibility(Boolean isVisible) {
        DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "onCardVisibilityChanged: %b", isVisible);
        if (isVisible) {
            cardsAdapter.setCard(landscapesViewModel.currentLandscape.getCurrent());
        }
        else {
            cardsAdapter.setCard(null);
        }
        updateActionBar();
    }

    /**
     * Any change reported by the thumbnail loader is forwarded to the view model, which decides
     * what to rebuild.
     */
    private void onLandscapesChanged(Object event) {
        this.landscapesViewModel.onThumbnailsChanged();
    }

    private void onActionModeStateChanged(ActionModeState state) {
        invalidateOptionsMenu();
    }

    /**
     * Bridge for the share controller's busy callback; a busy flag is shown as the non-cancellable
     * progress overlay via showBusyProgress.
     */
    public kotlin.Unit onProgressCallback(Boolean visible) {
        this.showBusyProgress(visible);
        return null;
    }

    /**
     * Re-reads the category list from the view model and redraws every outer row.
     */
    private void clearCategories() {
        this.categoryAdapter.refreshCategories();
    }

    /**
     * Handles three kinds of category change in this order: an unlocked category only rebinds its
     * row, a downloaded category reloads the whole category list and forgets its inner list, and
     * anything else refreshes the items of the already bound inner list and scrolls it to its
     * selected item.
     */
    private void onCategoryStateChanged(CategoryState state) {
        DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "onCategoryStateChanged: onCategoryStateChanged %s", state.categoryId);
        if (state.unlocked) {
            DebugLog.logTagged("LandscapeOrganizerFragment", "onCategoryStateChanged: updating category view");
            int position = categoryAdapter.getCategoryPosition(state.categoryId);
            categoryAdapter.notifyItemChanged(position);
            // The scroll is posted so it runs after the row has been rebound and laid out; a
            // position of -1 means no item to scroll to.
            if (state.position != -1) {
                categoriesList.post(() -> scrollCategoryItem(position, state));
            }
            return;
        }
        if (state.downloaded) {
            DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "onCategoryStateChanged: removing category %s", state.categoryId);
            categoryAdapter.refreshCategories();
            // The cached inner list belongs to a row that the reload may recycle, so it is dropped
            // rather than kept pointing at stale content.
            categoryLists.remove(state.categoryId);
            return;
        }
        // No entry means the category's row has not been bound yet; it will take its items from
        // the view model when it binds.
        RecyclerView list = this.categoryLists.get(state.categoryId);
        if (list == null) {
            DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "onCategoryStateChanged: item list NOT found");
            return;
        }
        LandscapeItemAdapter adapter = (LandscapeItemAdapter)list.getAdapter();
        List<CategoryViewItem> categories = this.landscapesViewModel.getCategories().getValue();

            if (categories == null) {
                DebugLog.logSevereTagged("LandscapeOrganizerFragment", "onCategoryStateChanged: categories NOT loaded");
                DebugLog.logSevere("categories NOT loaded");
                return;
            }
            // The position is looked up in the view model's current list, which can differ from
            // the snapshot CategoryAdapter last copied.
            int categoryPosition = ListUtil.indexOf(categories, new ListUtil.ListMatcher<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    return current.categoryId.equals(state.categoryId);
                }
            });
            CategoryViewItem category = categories.get(categoryPosition);
            if (category == null) {
                DebugLog.logSevereTagged("LandscapeOrganizerFragment", "onCategoryStateChanged: category NOT found");
                DebugLog.logSevere("category NOT found");
            }
            DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "onCategoryStateChanged: updating items");
            adapter.updateItems(category, category.items);
            // After the items change, the inner list is brought to the first item flagged
            // selected, if there is one.
            int selectedIndex = ListUtil.indexOf(category.items, new ListUtil.ListMatcher<LandscapeViewItem>() {
                @Override
                protected boolean matches() {
                    return current.selected;
                }
            });
            if (selectedIndex != -1) {
                scrollToItem(categoryPosition, selectedIndex);
            }
    }

    private void onStoragePermissionRequested(Integer requestCode) {
        showStoragePermissionDialog(requestCode);
    }

    @Override
    public boolean doBackPressed() {
        DebugLog.logTagged("LandscapeOrganizerFragment", "doBackPressed");
        return landscapesViewModel.onBackPressed();
    }

    private void scrollCategoryItem(int categoryPosition, CategoryState state) {
        scrollToItem(categoryPosition, state.position);
    }

    /**
     * Only cancelable choice data produces a dialog; Yes calls onConfigurationDone on the view
     * model, while No and back-cancel just close the dialog.
     */
    private void showConfirmDialog(ChoiceDialogData data) {
        if (data == null || !data.cancelable) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(data.title);
        builder.setPositiveButton(LocaleStrings.translate("Yes"), (dialogInterface, i) -> onConfirmRestore(dialogInterface, i));
        builder.setNegativeButton(LocaleStrings.translate("No"), (dialogInterface, i) -> { });
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(dialogInterface -> { });
        dialog.show();
    }

    private void onConfirmRestore(DialogInterface dialogInterface, int i) {
        landscapesViewModel.onConfigurationDone();
    }

    /**
     * A reversed position is applied at once; otherwise the scroll is posted so it runs after the
     * outer list's pending layout, when row heights and inner lists exist.
     */
    private void onItemScrollStateChanged(ItemPosition state) {
        DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "onItemScrollStateChanged: state=%s", state);
        Runnable task = () -> applyItemScroll(state);
        if (state.reversed) {
            task.run();
        }
        else {
            categoriesList.post(task);
        }
    }

    /**
     * The fragment may already be detached by the time a posted scroll runs. For a vertical
     * request the outer list first brings the category row y into view, passing middle as the
     * animated flag, and then the inner list scrolls to item x.
     */
    private void applyItemScroll(ItemPosition state) {
        if (getActivity() == null) {
            DebugLog.logTagged("LandscapeOrganizerFragment", "onItemScrollStateChanged: skipping cause activity is null!");
            return;
        }
        if (state.vertical) {
            scrollToCategory(state.y, state.middle);
        }
        scrollToItem(state.y, state.x);
    }

    /**
     * Item id 16 is the Share item added in onCreateOptionsMenu. Local and content-URL landscapes
     * are shared at once from a stream bundle and return without notifying the view model; any
     * other landscape is shared asynchronously through popupMenu, whose callbacks drive the
     * progress overlay, error toast and share intent, and then the item id still goes to the view
     * model like every other menu choice.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LandscapeViewItem landscape = landscapesViewModel.currentLandscape.getCurrent();
        if (item.getItemId() == 16) {
            String landscapeId = landscape.landscapeId;
            boolean modern = LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId);
            if (modern) {
                LandscapeInfo info = LandscapeInfoCollection.get(landscape.landscapeId);
                startActivityForResult(LandscapeShare.createShareIntent(LandscapeShare.createStreamBundle(getActivity(), info)), 17);
                return true;
            }
            popupMenu.setOnBusyChanged(busy -> onProgressCallback(busy));
            popupMenu.setOnError(message -> onErrorCallback(message));
            popupMenu.setOnShareIntent(intent -> onIntentCallback(intent));
            popupMenu.shareAsync(landscape);
        }
        this.landscapesViewModel.onOptionsItemSelected(item.getItemId());
        return true;
    }

    private void onAuthorClick(View view) {
        this.cardViewModel.onAuthorClick();
    }

    /**
     * The random category has no inner item list, so its whole outer row is rebound. For any other
     * category the inner list is found by title: a selected entry rebinds the item at index and a
     * highlighted one removes it from the list's display; an entry with neither flag changes
     * nothing.
     */
    private void onItemStateChanged(LandscapeEntry state) {
        DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "onItemStateChanged: cat=%s, item=%d, updated=%b, removed=%b", state.getTitle(), state.index, state.selected, state.highlighted);
        if (state.getTitle().equals("random")) {
            int position = ListUtil.<CategoryViewItem>indexOf(landscapesViewModel.getCategories().getValue(), new ListUtil.ListMatcher<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    return current.categoryId.equals("random");
                }
            });
            categoryAdapter.notifyItemChanged(position);
            return;
        }
        RecyclerView view = this.categoryLists.get(state.getTitle());
        String message = String.format("onItemStateChanged: no list for category %s", state.getTitle());
        if (view == null) {
            DebugLog.logTagged("LandscapeOrganizerFragment", message);
            return;
        }
        if (state.selected) {
            view.getAdapter().notifyItemChanged(state.index);
        }
        else if (state.highlighted) {
            view.getAdapter().notifyItemRemoved(state.index);
        }
    }

    /**
     * Only a visible button reacts, and only to disabling, which collapses it with an animation;
     * an enable request leaves it unchanged.
     */
    private void setActionButtonState(boolean enabled) {
        if (this.actionButton == null) {
            return;
        }
        if (this.actionButton.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!enabled) {
            new ViewAnimator(this.actionButton).collapse();
        }
    }

    /**
     * Hides the author label when the text is null or empty; otherwise shows it and routes clicks
     * to the card view model.
     */
    private void setAuthor(String author) {
        TextView view = (TextView)cardView.findViewById(R.id.author);
        if (view == null) {
            return;
        }
        ViewExtensionsKt.setVisibleOrGone(view, !TextUtils.isEmpty(author));

        view.setText(author);
        view.setOnClickListener(it -> onAuthorClick(it));
    }

    /**
     * A failed or cancelled restoration is ignored; only a successful one asks the view model to
     * check the storage migration.
     */
    private void onRestoreResult(boolean success) {
        if (!success) {
            return;
        }
        landscapesViewModel.onStorageMigrationCheck();
    }

    /**
     * Walks the view model's current categories and passes the index of each category whose id is
     * banner; nothing runs while categories are not loaded yet.
     */
    private void forEachBannerIndex(Consumer<Integer> action) {
        LiveData<List<CategoryViewItem>> data = this.landscapesViewModel.getCategories();
        if (data.getValue() == null) {
            return;
        }
        List<CategoryViewItem> categories = data.getValue();
        int length = categories.size();
        for (int i = 0; i < length; i++) {
            CategoryViewItem category = categories.get(i);
            if (!"banner".equals(category.categoryId)) {
                continue;
            }
            action.accept(i);
        }
    }

    /**
     * A true event starts the storage permission wizard in restoration mode with its own
     * ActivityResultController, which onActivityResult consults first so the wizard receives its
     * results.
     */
    private void startRestoration(Boolean event) {
        if (event) {
            restorationManager = new ActivityResultController(15);
            restorationHelper = new StoragePermissionWizard(this, restorationManager);
            restorationHelper.finishedEvent.addListener(result -> onRestorationFinished(result));
            restorationHelper.start(StoragePermissionWizard.Mode.RESTORATION);
        }
    }

    private void onRestorationFinished(StoragePermissionWizard.Result result) {
        onRestoreResult(result == StoragePermissionWizard.Result.OK);
    }

    /**
     * The request type doubles as the request code, so the view model can tell in onActivityResult
     * which launch the result belongs to.
     */
    private void startGalleryPicker(LaunchRequest request) {
        startActivityForResult(Database.createGalleryIntent(), request.type);
    }

    private void setBottomRightIconVisible(Boolean event) {
        View view = cardView.findViewById(R.id.bottom_right_icon);
        if (view == null) {
            return;
        }
        ViewExtensionsKt.setVisibleOrGone(view, event);
    }

    /**
     * The toast length depends on whether the notice is an error.
     */
    private void showToast(Notice notice) {
        int duration = ToastUtil.getDuration(notice.isError);
        Toast.makeText(getActivity(), notice.message, duration).show();
    }

    /**
     * The type is passed through as the request code so the result reaches the view model under
     * the same type.
     */
    private void startLocationPicker(int type) {
        startActivityForResult(UnlockNavigator.createPhotoPickerIntent(), type);
    }

    /**
     * Null data is ignored; cancelable data shows the unlock dialog, while non-cancelable data
     * dismisses whatever dialog is currently shown.
     */
    private void updateDialog(ChoiceDialogData data) {
        if (data == null) {
            return;
        }

        if (data.cancelable) {
            showLandscapeMenu(data);
        }
        else {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        }
    }

    /**
     * Explains a denied permission with Cancel and Retry; Retry issues the same permission request
     * again through showPermissionDialog.
     */
    private void showPermissionError(PermissionRequest state) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = LocaleStrings.translate(LocaleStrings.translate("Landscapes"));
        builder.setMessage(LocaleStrings.translate(state.title))
            .setCancelable(true).setTitle(title)
            .setNegativeButton(LocaleStrings.translate("Cancel"), (dialog, id) -> {
            })
            .setPositiveButton(LocaleStrings.translate("Retry"), (dialog, id) -> onRetryPermission(state, dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A null state is ignored; otherwise visibility picks between showing the overlay with the
     * state's label and hiding it.
     */
    private void onLoadingStateChanged(VisibilityState event) {
        if (event == null) {
            return;
        }
        if (event.visible) {
            showProgress(event);
        }
        else {
            hideProgress();
        }
    }

    /**
     * Launches only when some camera app can handle the capture intent, otherwise returns
     * silently; the photo is written to request.uri and the result comes back under request.type.
     */
    private void startCameraCapture(LaunchRequest request) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        boolean ok = intent.resolveActivity(getActivity().getPackageManager()) != null;
        if (!ok) return;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, request.uri);
        startActivityForResult(intent, request.type);
    }

    /**
     * Created lazily and then shared by every item view holder, so all thumbnails load through the
     * one thumbnailLoader and all clicks reach the same view model.
     */
    private LandscapeCardCallback getCardListener() {
        if (this.cardListener == null) {
            cardListener = new LandscapeCardCallback() {
                @Override
                public void onLoadThumbnail(int index, LandscapeViewItem item, ImageView imageView) {
                    // the loader first runs the queued work, which may change the lists: not mid-layout
                    if (categoriesList.isComputingLayout()) {
                        categoriesList.post(() -> thumbnailLoader.loadThumbnail(index, item, imageView));
                        return;
                    }
                    thumbnailLoader.loadThumbnail(index, item, imageView);
                }

                @Override
                public void onItemClick(int index, LandscapeViewItem item) {
                    // Clicks arriving while the fragment is hidden are dropped.
                    if (!isVisible()) return;
                    landscapesViewModel.onItemClick(index, item);
                }

                @Override
                public boolean onItemLongClick(int index, LandscapeViewItem item) {
                    return landscapesViewModel.onItemLongClick(index, item);
                }
            };
        }
        return this.cardListener;
    }

    /**
     * Opens the landscape in ValdeRoActivity; request types 7 and 8 both come here.
     */
    private void openValdeRoEditor(LaunchRequest request) {
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        intent.setAction("ACTION_OPEN_LANDSCAPE.yo.valdero.activity");
        intent.setData(request.uri);
        startActivityForResult(intent, request.type);
    }

    /**
     * Removing all cancel listeners undoes the listener that each showProgress call adds, so a
     * later cancel does not fire stale handlers.
     */
    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        progressView.cancelListener.removeAll();
    }

    private void onCategoriesCleared(Boolean value) {
        clearCategories();
    }

    /**
     * Tablets get the dialog-style card activity and phones the full-screen one. cardOpened is set
     * first so that onStop, which runs while the card is on top, leaves banner ads running.
     */
    private void openCardActivity(LaunchRequest request) {
        cardOpened = true;
        Intent intent;
        if (DeviceProfile.isTablet) {
            intent = new Intent(getActivity(), LandscapeCardDialogActivity.class);
        }
        else {
            intent = new Intent(getActivity(), LandscapeCardActivity.class);
        }
        intent.putExtras(request.extras);
        startActivityForResult(intent, request.type);
    }

    /**
     * Makes sure a LandscapeCardsAdapter sits at index 0 of the concat adapter, ahead of the
     * categories. On the call from doCreateView index 0 holds categoryAdapter, so a new cards
     * adapter is created and inserted in front of it; later calls find it there and do nothing.
     */
    private void ensureCardsAdapter() {
        if (!(concatAdapter.getAdapters().get(0) instanceof LandscapeCardsAdapter)) {
            cardsAdapter = new LandscapeCardsAdapter();
            cardsAdapter.onCardBound = (view, item) -> onCardBoundCallback(view, item);
            concatAdapter.addAdapter(0, cardsAdapter);
        }
    }

    private void openValdeRoProperties(LaunchRequest request) {
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_PROPERTIES");
        intent.setData(request.uri);
        startActivityForResult(intent, request.type);
    }

    /**
     * True when count + 1 columns fit across the screen, with each column taking cardWidth plus
     * the base content margin and the division rounding down. Example: screen 1080 px, margin 16,
     * cardWidth 300 gives 316 px per column and 3 columns, so count 2 needs 3 and fits, while
     * count 3 needs 4 and does not.
     */
    private boolean canFitColumns(int count) {
        int w = getResources().getDimensionPixelSize(R.dimen.base_content_margin) + Math.round(cardWidth);
        return count + 1 <= DisplayUtil.getScreenSize(getActivity())[0] / w;
    }

    private void setScreenTitle(String title) {
        this.setTitle(title);
    }

    private void openLandscapeSettings(LaunchRequest request) {
        startActivityForResult(LandscapeShare.createShareIntent(request.extras), request.type);
    }

    private void openValdeRoNewPhoto(LaunchRequest request) {
        Intent intent = new Intent(getActivity(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(request.uri);
        intent.putExtras(request.extras);
        startActivityForResult(intent, request.type);
    }

    private void onRetryPermission(PermissionRequest state, DialogInterface dialog, int id) {
        showPermissionDialog(state);
    }

    private void handleMenuAction(ActionModeState state) {
        menuController.onActionModeStateChanged(state);
    }

    private void onTestButtonClick(View view) {
        landscapesViewModel.onToggleDisplayOptions();
    }

    /**
     * Scrolls the outer list so category row scrollPosition lands near the bottom of the content
     * section, or to the top for position 0 or below. The row height defaults to cardWidth plus 50
     * dp and is replaced by the measured height plus the margin once the row is laid out. Example:
     * content 1600 px, row 400 px, margin 16 gives an offset of 1184 px from the top; an animated
     * request instead places the row halfway down, at 800.
     */
    private void scrollToCategory(int scrollPosition, boolean animated) {
        DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "scrollToCategory: %d", scrollPosition);
        FragmentActivity activity = getActivity();
        CommonUtils.throwIfNull(activity, "Activity is null");
        if (activity == null) {
            Crashlytics.Companion.logException(new IllegalStateException("Activity is null"));
            return;
        }
        if (scrollPosition <= 0) {
            categoriesList.scrollToPosition(0);
            return;
        }
        int defaultBaseOffset = 50;
        int top = cardWidth + DensityUtils.dpToPxInt(activity, defaultBaseOffset);
        View child = this.categoriesList.getLayoutManager().findViewByPosition(scrollPosition);
        if (child != null && child.getHeight() > 0) {
            top = child.getHeight() + getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        }
        int paddingTop = this.contentSection.getHeight() - top;
        if (animated) {
            paddingTop = this.contentSection.getHeight() / 2;
        }

        linearLayoutManager.scrollToPositionWithOffset(scrollPosition, paddingTop);
    }

    /**
     * Scrolls category row categoryPosition's inner list so that item itemPosition is visible.
     * Items 0 and 1, and any item whose columns fit on screen per canFitColumns, need no scroll,
     * so the method only marks scrollNeeded. Otherwise the last item is scrolled to plainly and
     * any other item is placed half a card width from the start. Example: with 3 columns fitting,
     * item 5 needs 6 columns and scrolls, while item 1 does not.
     */
    private void scrollToItem(int categoryPosition, int itemPosition) {
        DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "scrollToItem: %d -> %d", categoryPosition, itemPosition);
        if(getActivity() == null) {
            return;
        }
        boolean canScroll = itemPosition >= 2 && !this.canFitColumns(itemPosition) ? false : true;
        // At category position 0 the list registered as native is checked; when it uses a grid,
        // two items share a column, so the column index itemPosition / 2 is tested instead, e.g.
        // item 7 is column 3.
        if (categoryPosition == 0) {
            RecyclerView view = categoryLists.get("native");
            if (view != null && view.getLayoutManager() instanceof  GridLayoutManager) {
                int offset = itemPosition / 2;
                canScroll = offset >= 2 && !this.canFitColumns(offset) ? false : true;
            }
        }
        if (canScroll) {
            this.scrollNeeded = true;
            DebugLog.logTagged("LandscapeOrganizerFragment", "scrollToItem: scroll NOT needed");
            return;
        }
        // The row may not be bound yet; bindCategory calls back into scrollToItem when it binds a
        // row matching the stored scroll position.
        RecyclerView categoryList = categoryViews.get(categoryPosition);
        if (categoryList == null) {
            DebugLog.logTagged("LandscapeOrganizerFragment", "scrollToItem: category NOT loaded yet");
            return;
        }
        DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "scrollToItem: category=%s", categoryList.getTag());
        if (itemPosition == categoryList.getAdapter().getItemCount() - 1) {
            categoryList.scrollToPosition(itemPosition);
        }
        else {
            this.scrollNeeded = true;
            ((LinearLayoutManager)categoryList.getLayoutManager()).scrollToPositionWithOffset(itemPosition, Math.round((float)this.cardWidth / 2));
        }
    }

    private kotlin.Unit onCardBound(View view, LandscapeViewItem item) {
        bindCardView(view, item);
        return null;
    }

    private void startRequestedActivity(int type) {
        startActivityForResult(Database.createDocumentIntent(), type);
    }

    /**
     * Adds the cards adapter if it is missing, then shows this landscape in it and updates the
     * toolbar colour.
     */
    private void showLandscapeCard(LandscapeViewItem item) {
        DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "showLandscapeCard: %s, comments=%b", item.landscapeId, item.isReady());
        if (!(concatAdapter.getAdapters().get(0) instanceof LandscapeCardsAdapter)) {
            ensureCardsAdapter();
        }
        ((LandscapeCardsAdapter)concatAdapter.getAdapters().get(0)).setCard(item);
        updateActionBar();
    }

    private void onCardClick(View view) {
        landscapesViewModel.onCardClick();
    }

    /**
     * A request without permissions is a programming error and throws. While a callback is still
     * registered for the request code, the request is treated as already on screen and not issued
     * a second time.
     */
    private void showPermissionDialog(PermissionRequest state) {
        if (state.permissions == null) {
            throw new IllegalStateException("state.permission is null");
        }
        if (permissionManager.hasCallback(state.requestCode)) {
            DebugLog.logTagged("LandscapeOrganizerFragment", "showPermissionDialog: permission dialog already shown");
            return;
        }
        permissionManager.requestPermissions(state.requestCode, state.permissions);
    }

    /**
     * Each call adds another cancel listener, which hideProgress removes; cancelling reaches the
     * view model through onImportCancel. The state's label replaces the default wait text when not
     * empty, and the animated flag decides whether the user may cancel.
     */
    private void showProgress(VisibilityState state) {
        progressView.cancelListener.addListener(progress -> onProgressCancelled(progress));
        ViewExtensionsKt.setVisibleOrGone(progressView, state.visible);
        String text = LocaleStrings.translate("Please wait...");
        if (!TextUtils.isEmpty(state.label)) {
            text = state.label.toString();
        }
        progressView.setText(text);
        progressView.setCancelable(state.animated);
    }

    private void onProgressCancelled(Object event) {
        landscapesViewModel.onImportCancel();
    }

    /**
     * The card's bottom inset equals the toolbar height, so this must run after the toolbar has
     * been measured.
     */
    private void layoutCard(CardFragment card, View root) {
        card.setBottomInset(toolbar.getHeight());
        card.bindViews(root);
    }

    /**
     * The data is cast to LandscapeDialogData, so the view model must send that subtype whenever a
     * choice is cancelable; the dialog field is cleared when the unlock dialog reports completion.
     */
    private void showLandscapeMenu(ChoiceDialogData data) {
        UnlockLandscapeDialog unlockDialog = new UnlockLandscapeDialog(getActivity());
        unlockDialog.completeSignal.addListener(event -> onDialogDismissed(event));
        dialog = unlockDialog.buildForLandscapeId(((LandscapeDialogData)data).landscapeId);
        dialog.show();
    }

    private void onDialogDismissed(Object event) {
        dialog = null;
    }

    // Runs the task once the toolbar has been laid out.
    static kotlin.Unit runTask(Runnable runnable) {
        runnable.run();
        return null;
    }

    /**
     * Always records the card view for setAuthor and setBottomRightIconVisible, but builds the
     * card content only when the view model's portraitState is true. Any previous CardFragment is
     * removed by tag and the new one is added with commitNow so it is attached before bindViews
     * runs. When the toolbar still has zero height, laying out the card waits until the toolbar's
     * layout has finished.
     */
    private void bindCardView(View view, LandscapeViewItem item) {
        DebugLog.logTagged("LandscapeOrganizerFragment", "onCardViewBound:");
        cardView = view;
        if (!landscapesViewModel.portraitState.getCurrent().booleanValue()) {
            return;
        }
        FragmentKt.removeFragmentWithTag(getChildFragmentManager(), "CardFragment");
        CardFragment card = CardFragment.Companion.newInstance(item);
        getChildFragmentManager().beginTransaction().add(card, "CardFragment").commitNow();
        cardView.setOnClickListener(it -> onCardClick(it));
        Runnable task = () -> layoutCard(card, view);
        if (toolbar.getHeight() == 0) {
            ViewExtensionsKt.performAfterLayoutFinishes(toolbar, () -> runTask(task));
        }
        else {
            task.run();
        }
    }

    /**
     * A selected landscape is shown as the card only while portraitState is true; otherwise the
     * selection is ignored here.
     */
    private void onCardSelected(LandscapeViewItem item) {
        if (!landscapesViewModel.portraitState.getCurrent().booleanValue()) {
            return;
        }
        showLandscapeCard(item);
    }

    /**
     * Acts only when the requested visibility differs from what is shown: a card counts as shown
     * when the cards adapter exists and has items. Example: visible true with an empty adapter
     * shows the card, while visible true with a card already present does nothing.
     */
    private void onHasCardsChanged(Boolean visible) {
        LandscapeCardsAdapter adapter = this.cardsAdapter;
        if ((adapter != null && adapter.getItemCount() > 0) != visible.booleanValue()) {
            updateCardVisibility(visible);
        }
    }

    /**
     * Portrait orientation alone is not enough: portraitState must also be true for the
     * transparent style, and any other combination gets the brand colour. Content padding is
     * adjusted only after the toolbar's next layout, because it depends on the toolbar's height.
     */
    private void updateActionBar() {
        FragmentActivity activity = getActivity();
        // Only portrait with a card shows a transparent toolbar over the card.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean cardVisible = landscapesViewModel.portraitState.getCurrent().booleanValue();
        if (portrait && cardVisible) {
            int color = ContextCompat.getColor(activity, R.color.transparent_actionbar_landscape_organizer_color);
            toolbar.setBackgroundColor(color);
            tintToolbarChildren();
        }
        else {
            toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.yobrand));
        }
        ViewExtensionsKt.performAfterLayoutFinishes(toolbar, () -> onToolbarLaidOut(cardVisible));
    }

    /**
     * Clears the background of every current toolbar child so they show the toolbar's own colour;
     * onCreateOptionsMenu calls it again after adding menu items.
     */
    private void tintToolbarChildren() {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
        }
    }

    /**
     * Without a card the content section is padded down by the toolbar height so the lists start
     * below it; with a card the padding is 0 and the card sits under the transparent toolbar.
     */
    private kotlin.Unit updateContentPadding(boolean cardVisible) {
        int top = !cardVisible ? toolbar.getHeight() : 0;
        View view = rootView.findViewById(R.id.content_section);
        view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
        return null;
    }

    /**
     * Bridge used as the after-layout callback from updateActionBar.
     */
    public kotlin.Unit onToolbarLaidOut(boolean cardVisible) {
        updateContentPadding(cardVisible);
        return null;
    }

    /**
     * Routes a launch request by its type: 16 opens the card activity, the listed types start
     * camera, pickers, editors, settings or image viewing, and unknown types launch nothing. The
     * view model is told about the request in every case, including unknown types, after the
     * launch has been started.
     */
    private void handleCardAction(LaunchRequest request) {
        int type = request.type;
        if (type != 16) {
            switch (type) {
                case 2:
                    startCameraCapture(request);
                    break;
                case 3:
                    startLocationPicker(type);
                    break;
                case 4:
                    startGalleryPicker(request);
                    break;
                case 5:
                    openValdeRoProperties(request);
                    break;
                case 6:
                    openLandscapeSettings(request);
                    break;
                case 7:
                case 8:
                    openValdeRoEditor(request);
                    break;
                case 9:
                    openValdeRoNewPhoto(request);
                    break;
                case 10:
                    UnlockNavigator.openImage(getActivity(), request.uri);
                    break;
                case 11:
                case 12:
                case 13:
                    startRequestedActivity(type);
                    break;
                default:
                    break;
            }
        }
        else {
            openCardActivity(request);
        }
        landscapesViewModel.onLaunchRequestChanged(request);
    }

    /**
     * Posted so the outer list has laid out its rows before scrollToCategory measures them; the
     * scroll is never the animated variant.
     */
    private void postScrollToCategory(Integer position) {
        categoriesList.post(() -> scrollToCategory(position, false));
    }

    /**
     * A ready thumbnail is rebound at its index in the inner list of its own category; when that
     * row is not bound the event is only logged, since the row loads its thumbnail when it binds.
     */
    private void onThumbnailReady(AbstractThumbnailLoader.ThumbnailReadyEvent result) {
        int position = result.index;
        LandscapeViewItem item = result.viewItem;
        RecyclerView view = categoryLists.get(item.category);
        if (view == null) {
            DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "onThumbnailReady: list NOT found for %s", item.category);
            return;
        }
        view.getAdapter().notifyItemChanged(position);
    }

    /**
     * Adapts the share controller's busy flag to a VisibilityState for showProgress.
     */
    private kotlin.Unit showBusyProgress(Boolean busy) {
        showProgress(new VisibilityState(busy.booleanValue()));
        return null;
    }

    /**
     * A null message falls back to a translated generic error text; the toast is built as a
     * non-error notice.
     */
    private kotlin.Unit showErrorToast(String message) {
        showToast(new Notice(message == null ? LocaleStrings.translate("Error") : message, false));
        return null;
    }

    /**
     * Share intents from the share controller all use request code 17, the same code as the direct
     * share in onOptionsItemSelected.
     */
    private kotlin.Unit startIntentForResult(Intent intent) {
        startActivityForResult(intent, 17);
        return null;
    }

    /**
     * Rebinds one outer row, used for banner rows so they reload their ads.
     */
    private void notifyBannerChanged(Integer position) {
        categoriesList.getAdapter().notifyItemChanged(position.intValue());
    }

    /**
     * Releases the permission controller and tells the view model the fragment is gone; nulling
     * the view model makes onHiddenChanged return early from then on.
     */
    @Override
    public void doDestroy() {
        menuController.clearListener();
        if (permissionManager != null) {
            permissionManager.release();
            permissionManager = null;
        }
        if (this.landscapesViewModel != null) {
            this.landscapesViewModel.onDestroyFragment();
            this.landscapesViewModel = null;
        }
    }

    /**
     * Offers to open the app's system settings page under the given request code; the result then
     * arrives in onActivityResult like any other launch.
     */
    private void showStoragePermissionDialog(Integer requestCode) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        String message = LocaleStrings.translate("YoWindow needs an access to the Storage to restore the landscapes.");
        message += " " + LocaleStrings.translate("Enable Storage access in YoWindow system settings.");
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(LocaleStrings.formatString("Open {0}",  LocaleStrings.getOptionsLabel()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = MemoryInfo.createAppSettingsIntent(getActivity());
                        startActivityForResult(intent, requestCode.intValue());
                    }
                });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * The restoration controller sees the result first and swallows it when it recognises the
     * request code; everything else goes to the view model.
     */
    @Override
    public void onActivityResult(int type, int code, Intent data) {
        if (restorationManager != null && restorationManager.handleActivityResult(type, code, data)) {
            return;
        }
        landscapesViewModel.onActivityResult(type, code, data);
    }

    /**
     * The view model is told first so portraitState is current when updateActionBar reads it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.landscapesViewModel.onConfigurationChanged();
        updateActionBar();
    }

    /**
     * Builds the controllers that need the activity but no views. getArguments must not be null
     * here; personalized ads default to on when the argument is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuController = new ActionModeController((AppCompatActivity)getActivity());
        bannerController = new NativeBannerViewController(getArguments().getBoolean("enable_personalized_ads", true));
        popupMenu = new LandscapeCardShareController(getActivity());
    }

    /**
     * Only the transition with an existing explanatory comment gets the 10 ms fade-out; when it
     * ends, banner ads are stopped. Every other transition keeps the result from super.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

        // 8194 is the fragment close transition
        if (transit == 8194) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            animation.setDuration(10);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    stopBannerAds();
                }
            });
        }

        return animation;
    }

    /**
     * The menu is rebuilt from nothing on each invalidation and has items only while action mode
     * is started. Each item's id is both the action checked in state.actions to decide visibility
     * and the id later passed to onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        ActionModeState state = landscapesViewModel.toolbarState.getCurrent();
        if (state.started) {
            MenuItem item1 = menu.add(0, 65536, 1, LocaleStrings.translate("Edit"));
            item1.setIcon(DrawableUtils.tintDrawableFromResource(this.getActivity(), R.drawable.ic_edit_24dp, -1));
            item1.setVisible(state.actions.hasAction(65536));
            item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem item2 = menu.add(0, 1, 2, LocaleStrings.translate("Properties"));
            item2.setIcon(DrawableUtils.tintDrawableFromResource(this.getActivity(), R.drawable.ic_baseline_tune_24_v, -1));
            item2.setVisible(state.actions.hasAction(1));
            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem item3 = menu.add(0, 256, 3, LocaleStrings.translate("Comments"));
            item3.setIcon(DrawableUtils.tintDrawableFromResource(this.getActivity(), R.drawable.ic_baseline_comment_24_v, -1));
            item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item3.setVisible(state.actions.hasAction(256));

            MenuItem item4 = menu.add(0, 16, 4, LocaleStrings.translate("Share"));
            item4.setIcon(DrawableUtils.tintDrawableFromResource(this.getActivity(), R.drawable.ic_share_grey600_24dp, -1));
            item4.setVisible(state.actions.hasAction(16));
            item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            tintToolbarChildren();
        }
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: the view models must exist before the observers and callbacks are
        // registered, and ensureCardsAdapter runs last because it needs the concat adapter that
        // already holds categoryAdapter.
        rootView = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);
        AppCompatActivity activity = (AppCompatActivity)getActivity();

        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BackPressClickListener(getActivity()));
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.setHasOptionsMenu(true);
        this.setTitle(LocaleStrings.translate("Landscapes"));

        ((Button)rootView.findViewById(R.id.test_button1)).setOnClickListener(view -> onTestButtonClick(view));

        permissionManager = new PermissionUiController(this);
        // An empty result array, which a cancelled request can produce, is ignored. A grant is
        // passed to the request's host; a denial shows the settings dialog when the system says a
        // rationale should be shown, and otherwise the retry error dialog.
        permissionManager.setDefaultCallback(123, new PermissionResultCallback() {
            @Override
            public void onResult(int[] grantedPermissions) {
                if (grantedPermissions.length == 0) return;
                PermissionRequest request = landscapesViewModel.createStoragePermissionRequest();
                if (grantedPermissions[0] == PackageManager.PERMISSION_GRANTED) {
                    request.host.onResult(grantedPermissions);
                    return;
                }
                boolean showRationale = MemoryInfo.shouldShowRationale(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                if (showRationale) {
                    showStoragePermissionDialog(18);
                }
                else {
                    showPermissionError(request);
                }
            }
        });
        // Same pattern for the edit controller's permission request, except that a denial always
        // shows the retry error dialog.
        permissionManager.setDefaultCallback(124, new PermissionResultCallback() {
            @Override
            public void onResult(int[] grantedPermissions) {
                if (grantedPermissions.length == 0) return;
                PermissionRequest request = landscapesViewModel.getEditController().createPermissionDialogState();
                if (grantedPermissions[0] == PackageManager.PERMISSION_GRANTED) {
                    request.host.onResult(grantedPermissions);
                    return;
                }
                showPermissionError(request);
            }
        });

        contentSection = rootView.findViewById(R.id.content_section);

        progressView = (ProgressView)rootView.findViewById(R.id.progress_view);
        // The same value becomes the loader's square thumbnail size, so loaded bitmaps match the
        // views created in LandscapeItemAdapter.
        cardWidth = ThumbnailSizer.getColumnCount(getActivity());

        thumbnailLoader = new ThumbnailLoader(getActivity());
        thumbnailLoader.setThumbnailSize(new PointF2(cardWidth, cardWidth));
        thumbnailLoader.changeSignal.addListener(event -> onLandscapesChanged(event));
        thumbnailLoader.thumbnailReadySignal.addListener(event -> onThumbnailReady(event));

        categoriesList = (RecyclerView)rootView.findViewById(R.id.categories_list);
        // Item animations are turned off on the outer list, as they are later on each inner list.
        categoriesList.setItemAnimator(null);

        int valueDp = 92;
        final int valuePx = DensityUtils.dpToPxInt(getActivity(), valueDp);
        // Only the last outer row receives a 92 dp bottom offset; every other row gets 0, so the
        // extra space appears once after the final row.
        categoriesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int itemPosition = parent.getChildAdapterPosition(view);
                int lastPosition = parent.getAdapter().getItemCount() - 1;
                if(itemPosition == lastPosition)
                    outRect.bottom = valuePx;
                else
                    outRect.bottom = 0;
            }
        });

        linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        categoriesList.setLayoutManager(linearLayoutManager);
        categoriesList.setNestedScrollingEnabled(true);
        // A touch down during a fling stops the outer list where it is. Returning false never
        // intercepts, so the same touch still reaches the rows and thumbnails.
        categoriesList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                        DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "stopScroll");
                        rv.stopScroll();
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }
        });
        // Repeated reports of the same scroll state are skipped; each new change into dragging
        // tells the view model the categories have been seen.
        categoriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private int lastState;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (this.lastState == newState) {
                    return;
                }
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    landscapesViewModel.markCategoriesSeen();
                }
                this.lastState = newState;
            }
        });

        // ViewModelProviders.of(this) scopes both view models to this fragment, so they outlive
        // the view and keep their state across configuration changes.
        cardViewModel = ViewModelProviders.of(this).get(LandscapeCardViewModel.class);
        cardViewModel.author.addListener(author -> setAuthor(author));
        cardViewModel.bottomIconVisible.addListener(visible -> setBottomRightIconVisible(visible));

        landscapesViewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel.class);
        concatAdapter = new ConcatAdapter();
        categoriesList.setAdapter(concatAdapter);
        categoryAdapter = new CategoryAdapter(Collections.<CategoryViewItem>emptyList());
        concatAdapter.addAdapter(categoryAdapter);
        // The permission checker wraps the current activity, so the view model can check
        // permissions itself.
        landscapesViewModel.setPermissionApi(new ActivityPermissionChecker(getActivity()));

        // LiveData observers are bound to the fragment's lifecycle, whereas the addListener
        // subscriptions stay until onDestroyView removes them.
        landscapesViewModel.getVisibilityState().observe(this, state -> onLoadingStateChanged(state));
        landscapesViewModel.getLoadingFlag().observe(this, ready -> onCategoriesCleared(ready));
        landscapesViewModel.titleState.addListener(title -> setScreenTitle(title));

        landscapesViewModel.getActionModeState().addListener(state -> handleMenuAction(state));
        landscapesViewModel.entrySignal.addListener(state -> onItemStateChanged(state));

        // From here on each view model stream maps to one handler; most of the fragment's methods
        // run only in response to these.
        landscapesViewModel.getMergedCategoryStates().observe(this, state -> onCategoryStateChanged(state));
        landscapesViewModel.getPermissionRequests().observe(this, state -> showPermissionDialog(state));
        landscapesViewModel.getLaunchRequests().observe(this, state -> handleCardAction(state));
        landscapesViewModel.getNotices().observe(this, state -> showToast(state));
        landscapesViewModel.getScrollTargets().observe(this, pos -> postScrollToCategory(pos));
        landscapesViewModel.getScrollPositions().observe(this, state -> onItemScrollStateChanged(state));
        landscapesViewModel.getRestoreBusy().observe(this, visible -> setActionButtonState(visible));
        landscapesViewModel.getPurchaseDialog().observe(this, data -> updateDialog(data));
        landscapesViewModel.getChoiceDialogs().observe(this, data -> showConfirmDialog(data));

        landscapesViewModel.getStorageNeeded().observe(this, state -> startRestoration(state));
        landscapesViewModel.portraitState.addListener(state -> onHasCardsChanged(state));
        landscapesViewModel.currentLandscape.addListener(state -> onCardSelected(state));
        landscapesViewModel.toolbarState.addListener(state -> onActionModeStateChanged(state));
        landscapesViewModel.intEvent.addListener(state -> onStoragePermissionRequested(state));

        // The action mode controller forwards its callbacks straight to the view model's action
        // mode listener.
        menuController.setListener(landscapesViewModel.getActionModeController().getActionModeListener());

        // The key icon is set on every normal item holder and the back icon on each category
        // header's more button; clockIcon is only prepared here.
        normalIcon = DrawableUtils.tintDrawableFromResource(getActivity(), R.drawable.ic_key_24dp, 0xc1ffffff);
        clockIcon = DrawableUtils.tintDrawableFromResource(getActivity(), R.drawable.ic_access_time_white_24dp_v, 0xc1ffffff);
        backIcon = DrawableUtils.tintDrawableByAttr(activity, R.drawable.ic_arrow_back_grey_24dp, R.color.default_icon_color);

        ensureCardsAdapter();
        return rootView;
    }

    /**
     * Clears the support action bar set in doCreateView, cancels pending thumbnail requests before
     * disposing the loader, and removes every signal listener added there, so the view models,
     * which outlive the view, no longer call into views that are gone.
     */
    @Override
    public void onDestroyView() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.setSupportActionBar(null);

        AbstractThumbnailLoader loader = this.thumbnailLoader;
        if (loader != null) {
            loader.cancelRequests();
            this.thumbnailLoader.dispose(false);
            this.thumbnailLoader = null;
        }
        pendingViews.clear();
        landscapesViewModel.entrySignal.removeAll();
        landscapesViewModel.getActionModeState().removeAll();
        landscapesViewModel.titleState.removeAll();
        landscapesViewModel.currentLandscape.removeAll();
        landscapesViewModel.portraitState.removeAll();
        landscapesViewModel.toolbarState.removeAll();

        cardViewModel.author.removeAll();
        cardViewModel.bottomIconVisible.removeAll();

        super.onDestroyView();
    }

    /**
     * Hiding clears cardOpened and tells the view model; showing again first rebinds banner rows
     * and then tells the view model. Nothing happens after doDestroy has nulled the view model.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        DebugLog.logFormattedTagged("LandscapeOrganizerFragment", "onHiddenChanged: %s", hidden);
        if (landscapesViewModel == null) {
            return;
        }
        if (hidden) {
            cardOpened = false;
            landscapesViewModel.onHideFragment();
            return;
        }
        refreshBanners();
        landscapesViewModel.onShowFragment();
    }

    public kotlin.Unit onErrorCallback(String message) {
        this.showErrorToast(message);
        return null;
    }

    public kotlin.Unit onIntentCallback(Intent intent) {
        this.startIntentForResult(intent);
        return null;
    }

    /**
     * A result for a request code with neither a pending nor a default callback is reported
     * through CommonUtils.throwIfFalse and logged to Crashlytics, then dropped; a known code is
     * handed to the permission controller.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionManager != null) {
            if (!(permissionManager.hasCallback(requestCode) || permissionManager.hasDefaultCallback(requestCode))) {
                String message = "Unexpetcted permission result for RC=" + requestCode;
                CommonUtils.throwIfFalse(permissionManager.hasCallback(requestCode), message);
                Crashlytics.Companion.logException(new Exception(message));
                return;
            }
            this.permissionManager.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returning to the screen ends the card-opened state, refreshes the discovery state, and
     * re-enables every edit view queued while the card was open.
     */
    @Override
    public void onResume() {
        super.onResume();
        cardOpened = false;
        landscapesViewModel.refreshDiscoveryState();

        for (int i = 0; i < pendingViews.size(); i++) {
            pendingViews.get(i).setEnabled(true);
        }
        pendingViews.clear();
    }

    /**
     * The view model writes its own state into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        this.landscapesViewModel.onSaveInstanceState(outState);
    }

    /**
     * Banner rows are refreshed on start unless the user is returning from the card activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cardOpened) {
            refreshBanners();
        }
    }

    /**
     * Rebinds each banner row found in the current category list.
     */
    private void refreshBanners() {
        forEachBannerIndex((Consumer<Integer>) (i) -> notifyBannerChanged(i));
    }

    private void stopBannerAds() {
        this.bannerController.stopAll();
    }

    /**
     * Banner ads keep running while the card activity covers this screen.
     */
    @Override
    public void onStop() {
        if (!cardOpened) {
            stopBannerAds();
        }
        super.onStop();
    }

    /**
     * Runs after doCreateView, so the view model already has its observers when categories start
     * loading. The speed dial fragment is added only on a fresh start, because after a restore the
     * child fragment manager brings it back itself.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.landscapesViewModel.onViewCreated(getArguments(), savedInstanceState);
        // as the TV organizer does: the arguments first, then the categories load
        this.landscapesViewModel.loadCategories();
        this.landscapesViewModel.showDiscoveryStateLater();
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.speed_dial_section, new SpeedDialFragment()).commitAllowingStateLoss();
        }
        updateActionBar();
    }

    public kotlin.Unit onCardBoundCallback(View view, LandscapeViewItem item) {
        this.onCardBound(view, item);
        return null;
    }

    /**
     * Minimal callback type used by forEachBannerIndex.
     */
    private interface Consumer<T> {
        void accept(T value);
    }

    /**
     * Adapter of one category's horizontal list; a starred item is drawn with the thumbnail layout
     * and any other item with the normal landscape item layout.
     */
    private class LandscapeItemAdapter extends RecyclerView.Adapter<LandscapeItemBaseViewHolder> {

        private CategoryViewItem category;
        private List<LandscapeViewItem> items;
        private int normalType = 0;
        private int thumbnailsType = 1;

        public LandscapeItemAdapter(CategoryViewItem category, List<LandscapeViewItem> items) {
            this.category = category;
            this.items = items;
        }

        @Override
        public void onBindViewHolder(LandscapeItemBaseViewHolder holder, int position) {
            holder.bind(position, category, items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position).starred) {
                return thumbnailsType;
            }
            return normalType;
        }

        /**
         * Normal items are sized to cardWidth: a square thumbnail section and an item of the same
         * width. On leanback devices items can take focus in touch mode so a remote can move
         * between them.
         */
        @Override
        public LandscapeItemBaseViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            if (viewType == thumbnailsType) {
                View view = LandscapeThumbnailsViewHolder.ThumbnailFactory.inflateThumbnail(cardWidth, parent);
                return new ThumbnailItemViewHolder(view);
            }
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false);
            ViewGroup.LayoutParams params = view.findViewById(R.id.thumbnail_section).getLayoutParams();
            params.width = Math.round(cardWidth);
            params.height = Math.round(cardWidth);
            view.getLayoutParams().width = Math.round(cardWidth);
            if (DeviceProfile.isLeanback) {
                view.setFocusableInTouchMode(true);
            }
            LandscapeItemViewHolder holder = new LandscapeItemViewHolder(view, getCardListener());
            holder.setIcon(normalIcon);
            return holder;
        }

        /**
         * Swaps in the new category and item list and rebinds everything, since no per-item
         * difference is computed.
         */
        public void updateItems(CategoryViewItem category, List<LandscapeViewItem> items) {
            this.category = category;
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * categoryCount is a snapshot taken on construction or refreshCategories, so rows change only
     * after refreshCategories; one extra footer row may follow the categories.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryBaseViewHolder> {

        private  List<CategoryViewItem> categories;
        private  int categoryCount;

        public CategoryAdapter(List<CategoryViewItem> categories) {
            this.categories = categories;
            this.categoryCount = categories.size();
        }

        public int getCategoryPosition(String categoryId) {
            return ListUtil.<CategoryViewItem>indexOf(this.categories, new ListUtil.ListMatcher<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    return this.current.categoryId.equals(categoryId);
                }
            });
        }

        /**
         * Adds a single footer row when the showcase panel is collapsed or expanded and the view
         * model has more categories. Example: 5 categories with a collapsed panel and more to load
         * give 6 rows, the sixth being the loading row.
         */
        @Override
        public int getItemCount() {
            int size = categoryCount;
            PanelState panelState = landscapesViewModel.getShowcaseState().getValue();
            if (panelState != null && panelState.isCollapsed() && landscapesViewModel.hasMoreCategories()) {
                size++;
            }
            if (panelState != null && panelState.isExpanded() && landscapesViewModel.hasMoreCategories()) {
                size++;
            }
            return size;
        }

        public void refreshCategories() {
            LandscapeOrganizerFragment.this.categoryAdapter.categories = LandscapeOrganizerFragment.this.landscapesViewModel.getCategories().getValue();
            this.categoryCount = LandscapeOrganizerFragment.this.categoryAdapter.categories.size();
            LandscapeOrganizerFragment.this.categoryAdapter.notifyDataSetChanged();
        }

        /**
         * Positions past the categories are the footer: an expanded panel gives the error row (3),
         * a collapsed one the loading row (0), and any other panel state throws. Category rows map
         * in this order: collapsed 4, random 5, banner 6, sort order 0 gives the two-row grid (2),
         * anything else the plain row (1).
         */
        @Override
        public int getItemViewType(int position) {
            if (position > categoryCount - 1) {
                PanelState state = landscapesViewModel.getShowcaseState().getValue();
                if (state.isExpanded()) {
                    return 3;
                }
                if (state.isCollapsed()) {
                    return 0;
                }
                throw new IllegalStateException("Inavalid loading state");
            }
            CategoryViewItem category = categories.get(position);
            if (category.collapsed) {
                return 4;
            }
            if (category.categoryId.equals("random")) {
                return 5;
            }
            if (category.categoryId.equals("banner")) {
                return 6;
            }
            if (category.sortOrder == 0) {
                return 2;
            }
            return 1;
        }

        /**
         * Banner holders are recorded by position before binding. The loading footer needs no data
         * and the error footer binds on its own; the collapsed stub type is not bound here.
         * Binding the last category row asks the view model for more categories, which paginates
         * as the user scrolls down.
         */
        @Override
        public void onBindViewHolder(CategoryBaseViewHolder holder, int position) {
            if (holder instanceof BannerCategoryViewHolder) {
                bannerHolders.put(position, (BannerCategoryViewHolder)holder);
            }
            if (holder.getViewType() == 0) {
                return;
            }
            if (holder.getViewType() == 3) {
                ((ErrorLoadingViewHolder)holder).bind();
                return;
            }
            if (holder.getViewType() == 2 || holder.getViewType() == 1) {
                ((CategoryViewHolder)holder).bindCategory(position, this.categories.get(position));
            }
            if (holder.getViewType() == 5) {
                ((RandomLandscapeCategoryViewHolder)holder).bind(categories.get(position));
            }
            if (holder.getViewType() == 6) {
                ((BannerCategoryViewHolder)holder).bind(position, categories.get(position));
            }
            if (categoryCount - 1 == position) {
                landscapesViewModel.onLoadMoreClick();
            }
        }

        /**
         * Any view type without its own branch, that is 1 and 2, gets a CategoryViewHolder, which
         * keeps the type to choose its inner layout manager.
         */
        @Override
        public CategoryBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.landscape_category_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }
            if (viewType == 3) {
                View view = inflater.inflate(R.layout.landscape_category_error_loading_item, parent, false);
                return new ErrorLoadingViewHolder(view, landscapesViewModel);
            }
            if (viewType == 4) {
                View view = inflater.inflate(R.layout.landscape_category_stub_view_item, parent, false);
                return new LandscapeThumbnailsViewHolder(view, cardWidth);
            }
            if (viewType == 5) {
                View view = inflater.inflate(R.layout.random_landscape_category_view_item, parent, false);
                return new RandomLandscapeCategoryViewHolder(view, landscapesViewModel);
            }
            if (viewType == 6) {
                View view = inflater.inflate(R.layout.banner_category_view_item, parent, false);
                return new BannerCategoryViewHolder(view, bannerController);
            }
            View view = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
            return new CategoryViewHolder(view, viewType);
        }

        /**
         * Banner holders release their ad resources when recycled.
         */
        @Override
        public void onViewRecycled(CategoryBaseViewHolder holder) {
            if (holder instanceof BannerCategoryViewHolder) {
                ((BannerCategoryViewHolder)holder).release();
            }
            super.onViewRecycled(holder);
        }
    }

    /**
     * Holder of one category row: a header with title, more button, new badge, action view and
     * link, plus the inner item list that registers itself in categoryLists and categoryViews on
     * each bind.
     */
    class CategoryViewHolder extends CategoryBaseViewHolder {

        private TextView titleView;
        private ImageView moreView;
        private ImageView newBadgeView;
        private View headerSection;
        protected RecyclerView itemsList;
        private RecyclerView.LayoutManager itemsLayoutManager;

        private int viewType;
        private int orientation;
        private final TextView linkView;
        private final CategoryActionsView actionsView;

        /**
         * Grid rows of view type 2 get a two-row horizontal YoGridLayoutManager; all other rows
         * get a horizontal linear manager that confines focus movement for remote navigation.
         */
        public CategoryViewHolder(View itemView, int viewType) {
            super(itemView);
            this.orientation = itemView.getContext().getResources().getConfiguration().orientation;
            this.linkView = (TextView)itemView.findViewById(R.id.link);
            moreView = (ImageView)itemView.findViewById(R.id.more);
            moreView.setImageDrawable(backIcon);
            newBadgeView = (ImageView)itemView.findViewById(R.id.iv_new);
            this.viewType = viewType;
            headerSection = itemView.findViewById(R.id.header_section);
            titleView = (TextView)itemView.findViewById(R.id.title);
            actionsView = (CategoryActionsView)itemView.findViewById(R.id.actions_container);
            itemsList = (RecyclerView)itemView.findViewById(R.id.list);
            if (viewType == 2) {
                itemsLayoutManager = new YoGridLayoutManager(itemView.getContext(), 2, RecyclerView.HORIZONTAL, false);
            }
            else {
                itemsLayoutManager = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false) {
                    @Override
                    public View onInterceptFocusSearch(View focused, int direction) {
                        int position = this.getPosition(focused);
                        if (position == this.getItemCount() - 1 && direction == 66) {
                            return focused;
                        }
                        if (position == 0 && direction == 17) {
                            return focused;
                        }
                        if (direction == 33) {
                            return null;
                        }
                        if (direction == 130) {
                            return null;
                        }

                        return super.onInterceptFocusSearch(focused, direction);
                    }
                };
            }
            itemsList.setLayoutManager(itemsLayoutManager);
            // All rows draw from the fragment's single view pool.
            itemsList.setRecycledViewPool(sharedViewPool);
            // While an inner list is moving, with any state other than 0, the outer list's layout
            // is frozen so it does not relayout under the horizontal scroll; the freeze is never
            // changed while the outer list is computing its layout. Entering drag locks the screen
            // orientation through the view model.
            itemsList.addOnScrollListener(new RecyclerView.OnScrollListener() {

                private int lastState;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (!categoriesList.isComputingLayout()) {
                        categoriesList.setLayoutFrozen(newState != 0);
                    }
                    if (this.lastState == newState) {
                        return;
                    }
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        landscapesViewModel.lockOrientation();
                    }
                    this.lastState = newState;
                }
            });
        }

        private void onMoreClicked(CategoryViewItem category, View view) {
            landscapesViewModel.onMoreClick(category);
        }

        private kotlin.Unit addEditAction() {
            pendingViews.add(actionsView.getEdit());
            return null;
        }

        private void onHighQualityClick(View it) {
            landscapesViewModel.openTutorial();
        }

        @Override
        public int getViewType() {
            return viewType;
        }

        /**
         * Binds header, actions and items for the row at this position. When the configuration's
         * orientation differs from the one seen last and the category is enabled, the action view
         * is told before the new orientation is recorded.
         */
        public void bindCategory(int position, CategoryViewItem category) {
            int currentOrientation = getContext().getResources().getConfiguration().orientation;
            if ((orientation != currentOrientation) && category.enabled) {
                actionsView.onOrientationChanged();
                orientation = currentOrientation;
            }
            this.titleView.setText(LocaleStrings.translate(category.categoryTitle));
            boolean isExpanded = category.expanded;

            // The more button and a clickable header appear only for expanded categories, and
            // never on leanback devices or in landscape selection mode.
            boolean showMore = isExpanded && !DeviceProfile.isLeanback && !landscapesViewModel.getParams().landscapeSelectionMode;
            ViewExtensionsKt.setVisibleOrGone(this.moreView, showMore);
            if (showMore) {
                headerSection.setOnClickListener(view -> onMoreClicked(category, view));
            }
            boolean hasNewLandscapes = category.showNewBadge;
            newBadgeView.setVisibility(hasNewLandscapes ? View.VISIBLE : View.GONE);

            // Visibility is read before it changes, so the action view is unbound only when it had
            // been showing and the category is now disabled.
            boolean actionsVisible = ViewExtensionsKt.isVisible(actionsView);
            ViewExtensionsKt.setVisibleOrGone(actionsView, category.enabled);
            if (category.enabled) {
                actionsView.bind(position, category, landscapesViewModel);
                actionsView.setOnClose(() -> queueEditAction());
            }
            else if (actionsVisible) {
                actionsView.unbind();
            }
            // Pinned categories show an underlined link that opens the tutorial.
            linkView.setVisibility(category.pinned ? View.VISIBLE : View.GONE);
            if (category.pinned) {
                String text = LocaleStrings.translate("Create high quality landscapes");
                SpannableString content = new SpannableString(text);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                linkView.setText(content);
                linkView.setOnClickListener(it -> onHighQualityClick(it));
            }
            List<LandscapeViewItem> items = category.items;

            // A recycled row keeps its adapter and just swaps the items, and either way the list
            // is registered under the new category id.
            itemsList.setTag(category.categoryId);
            if (itemsList.getAdapter() == null) {
                LandscapeItemAdapter adapter = new LandscapeItemAdapter(category, items);
                categoryLists.put(category.categoryId, itemsList);
                itemsList.setAdapter(adapter);
            }
            else {
                categoryLists.put(category.categoryId, itemsList);
                ((LandscapeItemAdapter)(itemsList.getAdapter())).updateItems(category, category.items);
            }
            categoryViews.put(position, itemsList);
            itemsList.setItemAnimator(null);
            // Replays the stored scroll position once: if no scroll has happened yet and the
            // stored position targets this row, the inner list scrolls to its item x.
            if (!scrollNeeded) {
                ItemPosition state = landscapesViewModel.getScrollPositions().getValue();
                if (state != null && state.y == position) {
                    scrollNeeded = true;
                    scrollToItem(position, state.x);
                }
            }
        }

        /**
         * Given to the action view as its close callback; queues the edit view to be re-enabled in
         * onResume.
         */
        public   kotlin.Unit queueEditAction() {
            addEditAction();
            return null;
        }
    }

    /**
     * Grid manager for the two-row category lists that turns off predictive item animations and is
     * otherwise unchanged.
     */
    public static class YoGridLayoutManager extends GridLayoutManager {

        public YoGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        public YoGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }
}
