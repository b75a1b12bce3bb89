/*
 * Offers an app update as a guide step. isUpdateNeeded decides whether to offer it, and show hands
 * the update check to the fragment's permission helper. The helper's callback lands in
 * onUpdateResult, which finishes the step unless it was already cancelled.
 */
package yo.activity.guide;

import android.os.Build;

import app.core.DebugLog;

import rs.lib.mp.RsError;

import yo.host.HostManager;
import yo.host.options.GeneralOptions;
import yo.host.remoteconfig.RemoteConfigController;

public class AppUpdateGuide extends GuideStep {

    public AppUpdateGuide(GuideHost host) {
        super(host);
    }

    private void onUpdateResult(RsError error) {
        DebugLog.logDebug("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=" + error + ", myIsCancelled=" + finished);
        GeneralOptions.AppUpdateOptions appUpdateOptions = null;
        appUpdateOptions.setLastOfferVersionCode(HostManager.getInstance().getStateManager().getReleaseVersionCode());
        // cancel sets finished and already calls finish, so a cancelled step must not finish a
        // second time.
        if (this.finished) {
            return;
        }
        finish();
    }

    public static boolean isUpdateNeeded() {
        // No update offer below API 21.
        if (Build.VERSION.SDK_INT < 21) return false;
        RemoteConfigController c = HostManager.getInstance().getStateManager();
        DebugLog.logDebug("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=" + c.isUpdateRequired() + ", release_version_code=" + c.getReleaseVersionCode());
        // Nothing is offered unless the remote config reports that an update is required.
        if (!c.isUpdateRequired()) return false;
        long releaseVersionCode = c.getReleaseVersionCode();
        GeneralOptions.AppUpdateOptions appUpdateOptions = null;
        long lastOfferVersionCode = appUpdateOptions.getLastOfferVersionCode();
        DebugLog.logDebug("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=" + lastOfferVersionCode);
        // A release whose version code matches the last offered one is not offered again.
        if (lastOfferVersionCode == releaseVersionCode) return false;
        return true;
    }

    @Override
    protected void show() {
        // The callback passes the update result, or its error, to onUpdateResult, which ends the
        // step.
        this.guideHost.getFragment().getPermissionHelper().checkForUpdate(0,
                (RsError e) -> onUpdateResult(e));
    }
}
