/*
 * A guide step that offers to migrate photo landscapes into storage on Android API 29+.
 * shouldMigrate permits the offer only if the tip flag is on, the "landscape_moved_to_storage"
 * preference is false, 24 hours have passed since the last offer, read-storage permission is held,
 * and the directory from getDirectoryPath(1) holds landscape ids. showStep runs a
 * StoragePermissionWizard in MIGRATION mode. The wizard's finished event saves the user's "show
 * again" choice, finishes the step, and starts a StorageMigrationTask only on an OK result.
 */
package yo.activity.guide;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import java.io.File;

import util.AppPermissions;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.time.Clock;
import rs.lib.util.CommonUtils;

import yo.host.StoragePermissionWizard;
import yo.host.options.GeneralOptions;
import yo.host.storage.StorageMigrationTask;
import yo.valdero.core.PhotoLandscapeHelper;

public class StorageMigrationTutorialStep extends GuideStep {
    /**
     * Non-null only while a wizard is running. showStep asserts it is null, and the listener and
     * dispose reset it.
     */
    private StoragePermissionWizard wizard;

    public StorageMigrationTutorialStep(GuideController guide) {
        super(guide);
    }

    public static boolean shouldMigrate(Context ctx) {
        if (Build.VERSION.SDK_INT < 29) return false;
        if (!GeneralOptions.storageMigrationTip.isShow()) return false;
        if (GeneralOptions.getBooleanPref("landscape_moved_to_storage", false)) return false;
        long t = 86400000L;
        long now = Clock.now();
        long last = GeneralOptions.storageMigrationTip.getTimestamp();
        // Throttle: an offer made 10 hours ago (36000000 ms < 86400000 ms) blocks this one, while
        // an unset timestamp never blocks.
        if (!Clock.isUnset(last) && now - last < t) return false;
        if (!AppPermissions.hasPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)) return false;
        PhotoLandscapeHelper perm = new PhotoLandscapeHelper(ctx);
        String path = perm.getDirectoryPath(1);
        // With no landscapes to move, the tip is switched off permanently, so later calls return
        // at the isShow check.
        if (PhotoLandscapeHelper.listLandscapeIds(new File(path)).isEmpty()) {
            GeneralOptions.storageMigrationTip.setShow(false);
            return false;
        }
        return true;
    }

    private void startMigrationService() {
        StorageMigrationTask task = new StorageMigrationTask();
        task.start();
    }

    @Override
    protected void showStep() {
        CommonUtils.assertNull(wizard, "Wizard NOT null");
        wizard = new StoragePermissionWizard(guideHost.getFragment(), guideHost.getFragment().getActivityResultController());
        wizard.finishedEvent.addListener(wizardListener);
        wizard.start(StoragePermissionWizard.Mode.MIGRATION);
        // The offer time is recorded right after the wizard starts, feeding the 24-hour check in
        // shouldMigrate.
        GeneralOptions.storageMigrationTip.setTimestamp(Clock.now());
    }

    private EventListener<StoragePermissionWizard.Result> wizardListener = new EventListener<StoragePermissionWizard.Result>() {
        @Override
        public void onEvent(StoragePermissionWizard.Result v) {
            // isShowAgain must be read before the wizard reference is dropped on the next line.
            GeneralOptions.storageMigrationTip.setShow(wizard.isShowAgain());
            wizard = null;
            // If the step is already finished, only the show flag is kept, and neither finish nor
            // the migration runs.
            if (finished) return;
            finish();
            if (StoragePermissionWizard.Result.OK == v) {
                startMigrationService();
            }
        }
    };

    @Override
    protected void dispose() {
        super.dispose();
        // A wizard still present when a finished step is disposed is cancelled, so its result
        // never arrives.
        if (finished && wizard != null) {
            wizard.cancel();
            wizard = null;
        }
    }
}
