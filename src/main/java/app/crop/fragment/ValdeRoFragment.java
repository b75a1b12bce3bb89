/*
 * Lets the user mask out the sky of a photo in a DrawingView. The yellow pen starts a color-kill
 * selection, the red and blue pens paint over that mask, and undo and preview act on the view
 * directly. Scenes 1 to 3 swap the bottom bar layout and its click listener through showScene, and
 * the color-kill callbacks move the fragment from scene 2 to scene 3 once a mask is updated.
 * onCreateView wires the views, and onPhotoDataLoaded loads the bitmaps and opens scene 2. The
 * Next button or a menu item then either reports scene 3 to the listener or saves, after
 * clearDrawingState commits pending color kill and storeMaskState copies the mask and photo back
 * into the shared photo data.
 */
package app.crop.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import yo.app.animation.EraserFragmentLauncher;
import yo.valdero.ui.DebugUtils;
import yo.valdero.ui.ValdeRoLog;

import androidx.core.content.ContextCompat;

import rs.lib.mp.Analytics2;
import rs.lib.mp.locale.LocaleStrings;

import util.DensityUtils;

import yo.app.R;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.DrawingView;
import yo.valdero.core.PhotoData;
import yo.valdero.ui.view.BottomBarButton;

/**
 * Besides editing, the fragment is the click listener of the Next button (R.id.button) and the
 * system UI visibility listener of the activity's decor view; as DrawingView.EditListener, its
 * onEdit only unregisters itself.
 */
public class ValdeRoFragment extends BaseValdeRoFragment implements DrawingView.EditListener,
        View.OnClickListener,
        View.OnSystemUiVisibilityChangeListener {

    private static final String TAG = ValdeRoFragment.class.getCanonicalName();
    private DrawingView drawingView;
    private ViewGroup bottomBar;
    private ViewGroup toastContainer;
    private View rootView;
    private Button nextButton;
    private BottomBarHolder bottomBarHolder;
    /**
     * Replaced with a fresh listener each time a bar is inflated; the bar's pen, eraser and yellow
     * pen buttons route their clicks through it.
     */
    private BaseBottomClickListener currentBottomListener;
    /**
     * Set when a color-kill mask is updated, or on load from existing preview data;
     * proceedToNextStep requires it before leaving, and it survives recreation through
     * onSaveInstanceState.
     */
    private boolean yellowAreaSelected;
    /**
     * Set once a committed red path in scene 3 has positive length; it is the second gate checked
     * by proceedToNextStep.
     */
    private boolean redMarkerDrawn;
    /**
     * Each bar builder replaces this no-op with currentBottomListener before passing it to
     * setupBottomButton, so it only stands until the first scene is shown.
     */
    private View.OnClickListener bottomListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };
    /**
     * Shared by the undo and preview buttons of every bar; unlike BaseBottomClickListener, it
     * leaves the button selection untouched.
     */
    private View.OnClickListener bottomButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click while the drawing view still has a pending path is dropped, so undo or
            // preview don't run on top of an uncommitted path.
            if (drawingView.hasPendingPath()) {
                ValdeRoLog.warning("EditorFragment", "bottom button click canceled");
                return;
            }

            int id = v.getId();
            if (id == R.id.undoButton) {
                drawingView.undo();
            } else if (id == R.id.previewButton) {
                // Preview is opened on the photo as rotated for display, not on the stored bitmap.
                EraserFragmentLauncher.openBitmapPreviewDefault(getFragmentManager(), 1, drawingView.getRotatedPhoto());
            }
        }
    };

    /**
     * Receives the drawing view's color-kill and undo events; onCreateView and showStepOneHint
     * attach it, and clearDrawingState detaches it.
     */
    private DrawingView.ColorKillUiCallback colorKillListener = new DrawingView.ColorKillUiCallback() {
        public void onMaskInvalid() {
            ValdeRoLog.info("EditorFragment", "onColorKillStarted");
            showProgressView();
        }

        // Marks the photo data as edited, which in turn stops showYellowMarkerBar from disabling
        // buttons on later rebuilds; showScene(3) is a no-op when scene 3 is already shown, so
        // repeated mask updates don't rebuild the bar.
        public void onMaskUpdated() {
            ValdeRoLog.info("EditorFragment", "onSelectAreaModeEnabled");
            yellowAreaSelected = true;
            getPhotoData().setEdited(true);

            showEraseHint();

            // yellow marker results scene
            showScene(3);
        }

        public void onMaskReady() {
            ValdeRoLog.info("EditorFragment", "onColorKillFinished");
            hideProgressView();
        }

        public void onUndoStarted() {
            showProgress();
        }

        public void onUndoFinished() {
            hideProgress();
        }

        // Shows a translated message for 2000 ms when there is nothing left to undo.
        public void onUndoEmpty() {
            showHintWithDuration(toastContainer, LocaleStrings.translate("\u0421\u043f\u0438\u0441\u043e\u043a \u0438\u0437\u043c\u0435\u0434\u043e\u043d\u0435\u043d\u0438\u0439 \u043f\u0443\u0441\u0442."), TimeUnit.SECONDS.toMillis(2));
        }

        // Red paths only count in scene 3. The 15 mm threshold is converted to pixels from the
        // display's xdpi: at 320 dpi, 15 * 320 / 25.4 is about 188.98, truncated to 188. Any
        // positive length sets redMarkerDrawn, and only a path longer than that shows the toast,
        // once per such path.
        public void onPathCommitted() {
            if (sceneId == 3) {
                int redPathLength = drawingView.getColorKillRedPathLength();
                int threshold = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_MM, 15,
                                getContext().getResources().getDisplayMetrics());
                if (redPathLength > 0) {
                    redMarkerDrawn = true;
                }
                if (redPathLength > threshold) {
                    showGoodJobToast();
                }
            }
        }
        
        // Raised when a drawn path is not applied; the hint tells the user to select an area
        // first.
        public void onPathSkipped() {
            showHint(toastContainer, LocaleStrings.translate("First select this area with Yellow marker, then erase with Red one"));
        }
    };
    /**
     * Stays -1 until updateMenuForScene runs; onCreateOptionsMenu inflates nothing while it is not
     * positive.
     */
    private int menuResId = -1;
    /**
     * -1 means no bar is built. onRecycle resets it so the next showScene call rebuilds even for
     * the same id.
     */
    private int sceneId = -1;
    private WeakReference<Bitmap> cachedPreview = new WeakReference<Bitmap>(null);

    /**
     * One instance serves both dialog buttons and tells them apart by the button code.
     */
    private DiscardDialogListener discardDialogListener = new DiscardDialogListener(this);

    public ValdeRoFragment() {
        super("EditorFragment");
    }

    @Override
    protected String getActionBarTitle() {
        return LocaleStrings.translate("Erase the sky");
    }

    /**
     * Returns true when the base class already reports progress, or when undo records exist and
     * the discard dialog is opened instead. Otherwise it drops the view's changes, calls the
     * landscape listener's onFinish if isFinishOnExit is set, and returns false.
     */
    @Override
    public boolean isProgressShown() {
        boolean r = super.isProgressShown();
        if (r) return true;
        
        if (drawingView.hasUndoRecords()) {
            showDiscardDialog();
            return true;
        }
        drawingView.resetChanges();
        
        if (isFinishOnExit()) {
            getLandscapeListener().onFinish();
        }
        return false;
    }

    /**
     * The sky is drawn here, so the photo may come without a mask.
     */
    @Override
    public boolean getPhotoRequestType() {
        return false;
    }

    @Override
    public boolean needsPhotoData() {
        return true;
    }

    /**
     * Each item's title from the menu resource is used as the lookup key for its translation.
     */
    private void localizeMenuTitles(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String title = item.getTitle().toString();
            item.setTitle(LocaleStrings.translate(title));
        }
    }

    /**
     * Old children are removed first so layouts don't stack. The holder is rebuilt because its
     * cached views belonged to the removed layout, so its selection list starts empty.
     */
    private void inflateBottomBar(int resId, LayoutInflater inflater) {
        bottomBar.removeAllViews();
        inflater.inflate(resId, bottomBar, true);
        bottomBarHolder = new BottomBarHolder(bottomBar);
    }

    /**
     * The callback is detached first, so events raised while committing the mask or returning to
     * simple edit aren't delivered to this fragment. A commit only happens when a mask exists.
     */
    private void clearDrawingState() {
        drawingView.setColorKillerUiCallback(null);
        if (drawingView.hasMask()) {
            drawingView.commitColorKill();
        }
        drawingView.returnToSimpleEdit();
        hideHint();
    }

    /**
     * Touch is disabled so nothing is drawn while saving; onResume turns it back on.
     * storeMaskState runs after clearDrawingState, so the mask it reads is taken after any pending
     * color kill is committed.
     */
    private void finishAndReturn() {
        drawingView.setTouchEnabled(false);
        clearDrawingState();
        storeMaskState();
        saveOrCheckPermission(true);
    }

    /**
     * The first missing step picks the message. For example, with yellowAreaSelected true and
     * redMarkerDrawn false, the dialog asks for red marker erasing. With both true, the mask is
     * committed and stored before the listener is told scene 3.
     */
    private void proceedToNextStep() {
        String hintMessage = null;

        if (!yellowAreaSelected) {
            hintMessage = LocaleStrings.translate("Tap the sky to select a portion of it");
        }
        else if (!redMarkerDrawn) {
            hintMessage = LocaleStrings.translate("Erase the sky - draw with Red marker over Yellow areas");
        }
        
        // isEmpty also covers the null left when both steps are done.
        if (!TextUtils.isEmpty(hintMessage)) {
            // The dialog can't be dismissed by back or outside taps; only its OK button closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(hintMessage);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        } else {
            clearDrawingState();
            storeMaskState();

            getListener().onSceneSelected(3);
        }
    }

    private void showStepOneHint() {
        attachColorKillCallback();
        showHint(toastContainer, LocaleStrings.formatString("Step {0}.", "1") + " " + LocaleStrings.translate("Tap the sky to select a portion of it"));
    }

    /**
     * Only the top entry of the activity's fragment list is checked. The list must not be empty,
     * and its last entry must be this class or a BaseEditorFragment, since it is cast without a
     * check; such a fragment is given the rotated photo to show.
     */
    private void restorePreviewIfNeeded() {
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        Fragment fragment = fragments.get(fragments.size() - 1);
        if (fragment instanceof ValdeRoFragment) {
            return;
        }

        ValdeRoLog.info("EditorFragment", "restorePreview: restoring ...");
        BaseEditorFragment editorFragment = (BaseEditorFragment) fragment;
        editorFragment.showPreview(drawingView.getRotatedPhoto());
    }

    /**
     * Switches the view to red painting and refreshes the menu for the new state.
     */
    private void resetMaskPaths() {
        drawingView.startRedPainting();
        invalidateMenu();
    }

    /**
     * Ids missing from the current bar layout are ignored.
     */
    private void setBottomButtonEnabled(int resId, boolean enabled) {
        BottomBarButton b = (BottomBarButton) bottomBar.findViewById(resId);
        if(b != null){
            b.setEnabled(enabled);
        }
    }

    /**
     * Only direct children of the bar that are BottomBarButton are changed; buttons nested deeper
     * keep their state.
     */
    private void setAllBottomButtonsEnabled(boolean enabled) {
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            View view = bottomBar.getChildAt(i);
            if (view instanceof BottomBarButton) {
                view.setEnabled(enabled);
            }
        }
    }

    private void attachColorKillCallback() {
        drawingView.setColorKillerUiCallback(colorKillListener);
    }

    /**
     * The button must exist in the inflated bar, since its lookup result is used without a null
     * check. The wrapper logs the given name and then delegates. The caption may be null, as it is
     * for undo.
     */
    private void setupBottomButton(int buttonId, final String name, String caption, int drawableResId, final View.OnClickListener clickListener) {
        BottomBarButton button = (BottomBarButton) bottomBar.findViewById(buttonId);
        button.setCaption(caption);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), drawableResId);
        button.setButtonDrawable(drawable);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValdeRoLog.info("EditorFragment", "onClick: %s", name);
                clickListener.onClick(v);
            }
        });
    }

    /**
     * Scenes 2 and 3 use the yellow marker menu whatever the photo is; otherwise a source URI
     * selects the forward menu. onPhotoDataLoaded calls this before showScene(2), so on first load
     * sceneId is still -1 and the choice falls to the URI test. invalidateOptionsMenu makes the
     * activity call onCreateOptionsMenu again.
     */
    private void updateMenuForScene(PhotoData data) {
        if (sceneId == 2 || sceneId == 3) {
            menuResId = R.menu.sky_eraser_yellow_marker_menu;
        } else if (data.hasSourceUri()) {
            menuResId = R.menu.sky_eraser_forward;
        } else {
            menuResId = R.menu.sky_eraser_main_menu;
        }

        getActivity().invalidateOptionsMenu();
    }

    private void showRecoverHint() {
        showHint(toastContainer, LocaleStrings.translate("Use Blue marker to recover."));
    }
    
    private void showGoodJobToast() {
        showHintWithDuration(toastContainer, LocaleStrings.translate("Good job."), TimeUnit.SECONDS.toMillis(3));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu);
            localizeMenuTitles(menu);
            showOpenItemIfAllowed(menu);
        }
    }
    
    /**
     * Only the sample app build, as detected by DebugUtils, shows the open item; other menus are
     * left as inflated.
     */
    private void showOpenItemIfAllowed(Menu menu) {
        if(!DebugUtils.isSampleApp(getActivity())) return;

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.open) {
                item.setVisible(true);
            }
        }
    }

    /**
     * The main bar uses DefaultBrushClickListener, so pen and eraser clicks only change the brush
     * type, and the red pen starts selected.
     */
    private void showMainBottomBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_main_bottom_bar_items, inflater);
        currentBottomListener = new DefaultBrushClickListener();
        bottomListener = currentBottomListener;

        setupBottomButton(R.id.undoButton, "undo", null, R.drawable.undo, bottomButtonListener);
        setupBottomButton(R.id.penButton, "red marker", LocaleStrings.translate("Erase"), R.drawable.ic_red_pencil_with_outline, bottomListener);
        setupBottomButton(R.id.eraserButton, "blue marker", LocaleStrings.translate("Recover"), R.drawable.ic_blue_pencil_with_outline, bottomListener);
        setupBottomButton(R.id.yellowPenButton, "yellow marker", LocaleStrings.translate(LocaleStrings.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, bottomListener);
        setupBottomButton(R.id.previewButton, "preview", LocaleStrings.translate("Preview"), R.drawable.ic_preview, bottomButtonListener);
        bottomBarHolder.selectButtonId(R.id.penButton);

        invalidateMenu();
    }

    private void showEraseHint() {
        showHint(toastContainer, LocaleStrings.formatString("Step {0}.", "2") + " " + LocaleStrings.translate("Erase the sky - draw with Red marker over Yellow areas"));
    }

    private void showScene(int sceneId) {
        showSceneForced(sceneId, false);
    }

    /**
     * Unless forced, a request for the scene already shown does nothing. Without an activity or
     * view it returns before updating sceneId, so a later call retries. An id other than 1 to 3
     * builds nothing but is still recorded.
     */
    private void showSceneForced(int sceneId, boolean isForced) {
        ValdeRoLog.info("EditorFragment", "showScene: force=%b, sceneId=%d, currentSceneId=%d",
                isForced, sceneId, this.sceneId);

        if (!isForced && this.sceneId == sceneId) return;

        if (getActivity() == null) return;
        ViewGroup currentView = (ViewGroup)getView();
        if (currentView == null) return;


        LayoutInflater inflater = LayoutInflater.from(getActivity());
        switch (sceneId) {
            case 1: // main bar
                showMainBottomBar(inflater);
                break;
            case 2: // yellow marker
                showYellowMarkerBar(inflater);
                break;
            case 3: // yellow marker results
                showYellowResultsBar(inflater);
                break;
        }

        // Recorded only after the bar is built, which lets the builders and their callbacks still
        // see the previous scene.
        this.sceneId = sceneId;
    }

    /**
     * Re-enables every button that showYellowMarkerBar may have disabled, and leaves the yellow
     * pen selected as the current tool.
     */
    private void showYellowResultsBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_results_items, inflater);
        currentBottomListener = new YellowMarkerClickListener();
        bottomListener = currentBottomListener;

        setupBottomButton(R.id.undoButton, "undo", null, R.drawable.undo, bottomButtonListener);
        setupBottomButton(R.id.penButton, "red marker", LocaleStrings.translate("Erase"), R.drawable.red_pencil_with_outline, bottomListener);
        setupBottomButton(R.id.eraserButton, "blue marker", LocaleStrings.translate("Recover"), R.drawable.blue_pencil_with_outline, bottomListener);
        setupBottomButton(R.id.yellowPenButton, "yellow marker", LocaleStrings.translate(LocaleStrings.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, bottomListener);
        setupBottomButton(R.id.previewButton, "preview", LocaleStrings.translate("Preview"), R.drawable.ic_preview, bottomButtonListener);

        invalidateMenu();
        setAllBottomButtonsEnabled(true);

        bottomBarHolder.selectButtonId(R.id.yellowPenButton);
    }

    /**
     * clearDrawingState detaches the color-kill callback and commits any mask, so
     * startSelectionMode must come after it: it reattaches the callback through showStepOneHint
     * before starting a new color kill.
     */
    private void showYellowMarkerBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_items, inflater);
        currentBottomListener = new YellowMarkerClickListener();
        bottomListener = currentBottomListener;

        setupBottomButton(R.id.undoButton, "undo", null, R.drawable.undo, bottomButtonListener);
        setupBottomButton(R.id.penButton, "red marker", LocaleStrings.translate("Erase"), R.drawable.ic_red_pencil_with_outline, bottomListener);
        setupBottomButton(R.id.eraserButton, "blue marker", LocaleStrings.translate("Recover"), R.drawable.ic_blue_pencil_with_outline, bottomListener);
        setupBottomButton(R.id.yellowPenButton, "yellow marker", LocaleStrings.translate(LocaleStrings.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, bottomListener);
        setupBottomButton(R.id.previewButton, "preview", LocaleStrings.translate("Preview"), R.drawable.ic_preview, bottomButtonListener);

        bottomBarHolder.selectButtonId(R.id.yellowPenButton);
        clearDrawingState();
        startSelectionMode();
        invalidateMenu();

        // For an unedited photo with a source URI, only the yellow pen and undo stay usable. This
        // lasts until onMaskUpdated marks the data as edited and moves to scene 3, which enables
        // all buttons.
        if (getPhotoData().hasSourceUri() && !getPhotoData().isEdited()) {
            setAllBottomButtonsEnabled(false);
            setBottomButtonEnabled(R.id.yellowPenButton, true);
            setBottomButtonEnabled(R.id.undoButton, true);
        }
    }

    /**
     * The hint step attaches colorKillListener, so events from the color kill started next reach
     * the fragment.
     */
    private void startSelectionMode() {
        showStepOneHint();

        drawingView.startColorKill();
    }

    /**
     * Returns early after onRecycle has cleared drawingView. The old preview is recycled only if a
     * photo is loaded and a preview exists. The mask and photo are then handed to the photo data,
     * and the view's result mask is nulled, so onDestroyView's non-null check won't store the same
     * state again.
     */
    private void storeMaskState() {
        ValdeRoLog.info("EditorFragment", "storeMask");
        
        if(drawingView == null) return;

        // recycle cached preview
        if (drawingView.isPhotoLoaded() && getDataHolder().getPhotoData().previewBitmap != null) {
            getDataHolder().getPhotoData().recyclePreview();
        }

        // store new cached data
        getDataHolder().getPhotoData().previewBitmap = drawingView.getResultMask();
        getDataHolder().getPhotoData().resultBitmap = drawingView.getPhoto();
        drawingView.setResultMask(null);
    }

    /**
     * Flips between modes 1 and 2; any other current mode becomes 1. For example, 2 gives 1 and 0
     * gives 1.
     */
    private void toggleMagicWandMode() {
        int newMode = (drawingView.getColorKillerMode() == 1)
                ? 2
                : 1;

        drawingView.setColorKillerMode(newMode);
        updateMagicWandButton();
    }

    /**
     * The button's selected state mirrors mode 1, independent of BottomBarHolder's tracked
     * selection.
     */
    private void updateMagicWandButton() {
        boolean selected = (drawingView.getColorKillerMode() == 1);
        if (selected) {
            bottomBarHolder.selectButtonId(R.id.magicWandMode);
        } else {
            bottomBarHolder.deselectButtonId(R.id.magicWandMode);
        }
    }

    /**
     * Without a source URI, the listener is told scene 3 before the base class handles readiness.
     */
    @Override
    protected void onPhotoDataReady() {

        if(!getPhotoData().hasSourceUri()) {
            getListener().onSceneSelected(3);
        }

        super.onPhotoDataReady();
    }

    /**
     * The menu is chosen even when the drawing view is gone. Otherwise the photo gets 5 dp insets
     * on every side, and the rotation comes from the landscape manifest's default view. The view
     * receives the result and preview bitmaps before recyclePreview runs on the data, and touch is
     * enabled before scene 2 is built.
     */
    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        updateMenuForScene(data);

        int padding = DensityUtils.dpToPxInt(getContext(), 5);
        if (drawingView == null) {
            // drawing view is not available
            return;
        }

        drawingView.setPhotoInsets(padding, padding, padding, padding);

        int rotation = data.landscapeInfo.getManifest().getDefaultView().getRotation();
        drawingView.setPhotoRotation(rotation);

        drawingView.setPhoto(data.resultBitmap, data.previewBitmap);
        data.recyclePreview();
        drawingView.setTouchEnabled(true);

        showScene(2);

        // The button label matches what onClick does: Next leads to proceedToNextStep, Done to
        // finishAndReturn. A photo with a source URI that carries a previewBitmap sets both gates,
        // so proceeding needs no new drawing.
        if (data.hasSourceUri()) {
            nextButton.setText(LocaleStrings.translate("Next"));
            if (data.previewBitmap != null) {
                yellowAreaSelected = true;
                redMarkerDrawn = true;
            }
        } else {
            nextButton.setText(LocaleStrings.getDoneLabel());
        }
        nextButton.setVisibility(View.VISIBLE);

        restorePreviewIfNeeded();

        super.onPhotoDataLoaded(data);
    }

    /**
     * Clears the drawing view's edit listener, so later edits no longer call back here.
     */
    @Override
    public void onEdit() {
        drawingView.setOnEditEventListener(null);
    }

    /**
     * Releases the view and resets the scene id, so a rebuilt view gets its bar even if it asks
     * for the same scene.
     */
    @Override
    public void onRecycle() {
        ValdeRoLog.info("EditorFragment", "recycle");

        drawingView.recycle();
        drawingView = null;

        sceneId = -1;
    }

    /**
     * The return value tells BaseBottomClickListener whether to move the selection to the clicked
     * button. The yellow pen rebuilds scene 2 (restarting the selection) only when it isn't
     * already selected. The magic wand returns false so updateMagicWandButton keeps control of its
     * state. closeSeekBar goes back to the main bar.
     */
    private class YellowMarkerClickListener extends BaseBottomClickListener {

        @Override
        protected boolean onButtonAction(int id) {
            if (id == R.id.penButton) {
                resetMaskPaths();

                showEraseHint();
            } else if (id == R.id.eraserButton) {
            
                drawingView.startBluePainting();

                showRecoverHint();
            } else if (id == R.id.yellowPenButton) {
                if (isYellowPenButtonAlreadySelected()) {
                    return true;
                }
                // Forced because scene 2 may already be shown. The holder is replaced during the
                // rebuild, so the selection applied afterwards lands on the new bar's yellow pen,
                // found by the same id.
                showSceneForced(2, true);

                
            } else if (id == R.id.magicWandMode) {
                toggleMagicWandMode();
                return false;
            }  else if (id == R.id.closeSeekBar) {
                returnToMainBar();
            }
            return true;
        }

        private void returnToMainBar() {
            clearDrawingState();
            showScene(1);
        }

        private boolean isYellowPenButtonAlreadySelected() {
            return bottomBarHolder.yellowPenButton.isSelected();
        }
    }

    /**
     * Not cancelable, so only OK or Cancel close it; both go through discardDialogListener.
     */
    protected void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocaleStrings.translate("Warning"));
        builder.setMessage(LocaleStrings.translate("Your changes will be lost"));
        builder.setPositiveButton("OK", discardDialogListener);
        builder.setNegativeButton(LocaleStrings.translate("Cancel"), discardDialogListener);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Caches the known buttons of the current bar; ids absent from the layout stay null and are
     * skipped. selectedButtons records only selections made through this holder, which is all
     * clearSelection undoes.
     */
    private class BottomBarHolder {
        private final View penButton;
        private final View eraserButton;
        private final View smartEraserButton;
        private final View yellowPenButton;
        private final View magicThresholdSeekBar;
        private final View previewButton;
        private final View undoButton;
        private List<View> selectedButtons;
        
        private final View magicWandModeButton;


        BottomBarHolder(View parent) {
            penButton = parent.findViewById(R.id.penButton);
            eraserButton = parent.findViewById(R.id.eraserButton);
            undoButton = parent.findViewById(R.id.undoButton);
            previewButton = parent.findViewById(R.id.previewButton);
            magicThresholdSeekBar = parent.findViewById(R.id.magic_threshold_seek_bar);
            smartEraserButton = parent.findViewById(R.id.smartEraserButton);
            yellowPenButton = parent.findViewById(R.id.yellowPenButton);
            
            magicWandModeButton = parent.findViewById(R.id.magicWandMode);

            selectedButtons = new ArrayList<View>();
        }

        /**
         * Selecting the same view twice adds it twice; deselectButton removes one entry, and
         * clearSelection empties the list.
         */
        private void selectButton(View view, int idToSelect) {
            if (view == null) return;

            if (view.getId() == idToSelect) {
                view.setSelected(true);
                selectedButtons.add(view);
            }
        }

        private void deselectButton(View view, int idToDeselect) {
            if (view == null) return;

            if (view.getId() == idToDeselect) {
                view.setSelected(false);
                selectedButtons.remove(view);
            }
        }

        /**
         * Each cached view is compared with the id, so only matching views change.
         */
        public void selectButtonId(int id) {
            selectButton(penButton, id);
            selectButton(eraserButton, id);
            selectButton(smartEraserButton, id);
            selectButton(yellowPenButton, id);
            selectButton(magicWandModeButton, id);
        }

        public void deselectButtonId(int id) {
            deselectButton(penButton, id);
            deselectButton(eraserButton, id);
            deselectButton(smartEraserButton, id);
            deselectButton(yellowPenButton, id);
            deselectButton(magicWandModeButton, id);
        }

        public void clearSelection() {
            for (View view : selectedButtons) {
                view.setSelected(false);
            }

            selectedButtons.clear();
        }
    }

    /**
     * Pen, eraser and smart eraser only change the brush type and take the selection. The yellow
     * pen switches to scene 2, and the magic wand returns false so the selection is left to
     * updateMagicWandButton.
     */
    private class DefaultBrushClickListener extends BaseBottomClickListener {

        @Override
        protected boolean onButtonAction(int id) {
            if (id == R.id.penButton) {
                drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
            } else if (id == R.id.eraserButton) {
                drawingView.setBrushType(DrawingView.BrushType.BLUE_PEN);
            } else if (id == R.id.smartEraserButton) {
                drawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
            } else if (id == R.id.yellowPenButton) {
                showScene(2);
                return true;
            } else if (id == R.id.magicWandMode) {
                toggleMagicWandMode();
                return false;
            }
            return true;
        }
    }

    /**
     * Only the Next button is handled here, and nothing happens without photo data.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            PhotoData data = getPhotoData();
            if (data != null) {
                if (data.hasSourceUri()) {
                    proceedToNextStep();
                } else {
                    finishAndReturn();
                }
            }
        }
    }

    /**
     * The analytics event is logged only when the activity is in discovery mode.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getValdeRoActivity().isDiscovery) {
            Analytics2.logEvent("dse_editor", null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment's onCreateOptionsMenu and onOptionsItemSelected are called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        toastContainer = (ViewGroup) view.findViewById(R.id.toast_section);
        // The current field values serve as defaults, so a bundle missing a key leaves that flag
        // unchanged.
        if (savedInstanceState != null) {
            yellowAreaSelected = savedInstanceState.getBoolean("EXTRA_YELLOW_AREA_SELECTED", yellowAreaSelected);
            redMarkerDrawn = savedInstanceState.getBoolean("EXTRA_RED_MARKER_DRAWN", redMarkerDrawn);
        }

        rootView = view;
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        drawingView = ((DrawingView) view.findViewById(R.id.drawing));
        drawingView.setContext(getActivity());
        // New views start with the red pen brush; the main bar matches this by selecting the pen
        // button.
        drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
        bottomBar = (ViewGroup) view.findViewById(R.id.sky_eraser_bottom_bar);
        attachColorKillCallback();

        // Zero for both specs means UNSPECIFIED with size 0, so the bar is measured at its content
        // size before layout.
        bottomBar.measure(0, 0);

        nextButton = (Button) view.findViewById(R.id.button);
        nextButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stores only when a result mask exists, which is not the case right after storeMaskState
        // has already handed it off.
        if (drawingView != null && drawingView.getResultMask() != null) {
            clearDrawingState();

            storeMaskState();
        }

        super.onDestroyView();
    }

    /**
     * Forward behaves like Next for a photo with a source URI. Properties stores the mask before
     * opening the eraser with a back stack. Open pops to the first fragment and restarts the
     * activity with FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top receives the intent
     * instead of a new one being created. Any other item clears drawing state before the base
     * class handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward) {
            proceedToNextStep();
            return true;
        } else if (item.getItemId() == R.id.accept) {
            clearDrawingState();
            finishAndReturn();
            return true;
        } else if (item.getItemId() == R.id.properties) {
            clearDrawingState();
            storeMaskState();

            FragmentManager fm = getFragmentManager();
            boolean backStack = true;
            EraserFragmentLauncher.openEraserNoBack(fm, backStack);
            return true;
        } else if (item.getItemId() == R.id.open) {
            clearDrawingState();
            Activity activity = getActivity();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            EraserFragmentLauncher.popToFirstFragment(fm);
            Intent intent = new Intent(activity, ValdeRoActivity.class);
            intent.setAction("action_open_any");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            return true;
        }
        clearDrawingState();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops the click while a path is pending. If onButtonAction returns false, the selection
     * stays as it was; otherwise all tracked selections are cleared and the clicked id is
     * selected. For example, tapping the eraser after the pen leaves only the eraser selected.
     */
    private abstract class BaseBottomClickListener implements View.OnClickListener {

        public void onClick(View v) {
            if (drawingView.hasPendingPath()) {
                ValdeRoLog.warning("EditorFragment", "bottom button click canceled");
                return;
            }

            if (!onButtonAction(v.getId())) {
                return;
            }

            bottomBarHolder.clearSelection();
            bottomBarHolder.selectButtonId(v.getId());
        }

        protected abstract boolean onButtonAction(int id);
    }

    /**
     * The fragment it holds only supplies the fragment manager; drawingView is read from the
     * enclosing instance.
     */
    private class DiscardDialogListener implements DialogInterface.OnClickListener {
        private final BaseValdeRoFragment fragment;

        public DiscardDialogListener(BaseValdeRoFragment fragment) {

            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentManager fragmentManager = fragment.getFragmentManager();
                    // Changes are reset and the back stack popped only when a fragment manager
                    // exists; the dialog is dismissed either way.
                    if (fragmentManager != null) {

                        drawingView.resetChanges();
                        
                        fragmentManager.popBackStack();
                    }
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;
                default:
                    Log.d(TAG, "Unsupported dialog button type: " + which);
                    break;
            }
        }
    }

    /**
     * Keys match those read back in onCreateView.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_YELLOW_AREA_SELECTED", yellowAreaSelected);
        outState.putBoolean("EXTRA_RED_MARKER_DRAWN", redMarkerDrawn);
    }

    public void onResume() {
        super.onResume();

        // Re-enables touch after finishAndReturn turned it off, but only when photo data exists
        // and the view has a loaded photo.
        if(getPhotoData() != null && drawingView.isPhotoLoaded()) {
            drawingView.setTouchEnabled(true);
        }
    }

    /**
     * Only logs the change; visibility isn't otherwise acted on.
     */
    public void onSystemUiVisibilityChange(int visibility) {
        ValdeRoLog.info("EditorFragment", "onSystemUiVisibilityChange");
    }
}
