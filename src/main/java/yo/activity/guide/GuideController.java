package yo.activity.guide;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import rs.lib.mp.locale.LocaleStrings;

import yo.activity.MainFragment;
import yo.app.AppController;
import yo.host.nav.UnlockNavigator;
import yo.host.options.GeneralOptions;
import yo.host.options.OfferOptions;

/**
 * Runs the main screen's guides: the one due when the screen is ready (the tutorial, then the
 * offers and tips), one launched guide at a time, and the dialogs a notification asks for.
 */
public class GuideController implements GuideHost {
    private final MainFragment fragment;
    private final ArrayList<Guide> guides = new ArrayList<>();
    private Guide launcher;

    public GuideController(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public MainFragment getFragment() {
        return fragment;
    }

    @Override
    public void removeGuide(Guide guide) {
        guides.remove(guide);
        if (launcher == guide) {
            launcher = null;
        }
    }

    public Guide getLauncher() {
        return launcher;
    }

    /**
     * Starts the guide unless another launched guide still runs.
     */
    public void launch(Guide guide) {
        if (launcher != null && launcher.isStarted()) {
            return;
        }
        launcher = guide;
        guides.add(guide);
        guide.start();
    }

    /**
     * The first guide that is due, in order: the tutorial, the app update, the tips about
     * storage, the alarm clock and background location, then the offers.
     */
    public void onAppReady() {
        Guide guide = findDueGuide();
        if (guide != null) {
            launch(guide);
        }
    }

    private Guide findDueGuide() {
        Activity activity = fragment.getActivity();
        AppController app = fragment.getAppController();
        if (!GeneralOptions.isTutorialComplete() && app.tutorialTask != null) {
            return new TutorialGuide(this);
        }
        if (AppUpdateGuide.isUpdateNeeded()) {
            return new AppUpdateGuide(this);
        }
        if (StorageMigrationTutorialStep.shouldMigrate(activity)) {
            return new StorageMigrationTutorialStep(this);
        }
        if (AlarmClockTutorialStep.shouldShowAlarmTip(activity)) {
            return new AlarmClockTutorialStep(this);
        }
        if (BackgroundLocationGuide.isBackgroundLocationNeeded(activity)) {
            return new BackgroundLocationGuide(this);
        }
        if (isOfferDue("photoLandscape") && !GeneralOptions.isPhotoLandscapeMade()) {
            return new PhotoLandscapeGuide(this);
        }
        return null;
    }

    /**
     * An offer is due once the session count reaches its launch count; -1 means not scheduled.
     */
    private static boolean isOfferDue(String offerId) {
        long count = OfferOptions.getOfferLaunchCount(offerId);
        return count != -1 && GeneralOptions.getActivitySessionCount() >= count;
    }

    /**
     * Tells that this version can not show what a notification offers, and leads to the store.
     */
    public void showUpdateNeeded(String title) {
        Activity activity = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(LocaleStrings.translate("You need to update YoWindow"))
                .setPositiveButton(LocaleStrings.translate("Update"), (dialog, which) -> UnlockNavigator.openStoreListing(activity))
                .setNegativeButton(LocaleStrings.translate("Cancel"), null);
        builder.create().show();
    }

    /**
     * Offers the landscape a notification tells of, and shows it when the user accepts.
     */
    public void showLandscapeGuide(String title, String message, String landscapeId) {
        AppController app = fragment.getAppController();
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(LocaleStrings.translate("Open"), (dialog, which) -> app.changeLandscape(landscapeId, false))
                .setNegativeButton(LocaleStrings.translate("Cancel"), null);
        fragment.onDialogOpen();
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> fragment.onDialogClose());
        dialog.show();
    }

    public void dispose() {
        for (Guide guide : new ArrayList<>(guides)) {
            guide.destroy();
        }
        guides.clear();
        launcher = null;
    }
}
