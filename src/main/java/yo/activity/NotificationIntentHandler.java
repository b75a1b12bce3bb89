/*
 * Turns a notification intent into an action on the attached MainFragment. handleNotification logs
 * the id to analytics, then compares the optional versionCode extra with the installed version. If
 * the notification needs a newer build, it shows an update prompt. Otherwise a landscape extra
 * opens a landscape guide, and failing that, the id chooses a photo landscape, sale or egg hunt
 * guide, or views a URL. After detach clears the fragment, handleNotification must not be called.
 */
package yo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import util.MemoryInfo;
import rs.lib.mp.Analytics2;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;
import yo.activity.guide.EggHuntGuide;
import yo.activity.guide.GuideController;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.activity.guide.SaleGuideStep;

public class NotificationIntentHandler {

    private MainFragment fragment;

    public NotificationIntentHandler(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void detach() {
        this.fragment = null;
    }

    public void handleNotification(Intent intent) {
        String title = intent.getStringExtra(NotificationExtras.TITLE_EXTRA);
        String message = intent.getStringExtra(NotificationExtras.MESSAGE_EXTRA);
        String id = intent.getStringExtra(NotificationExtras.ID_EXTRA);
        Map<String, String> args = new HashMap<>();
        args.put("id", id);
        Analytics2.logEvent("notifications", args);
        // -1 means there is no version requirement; it stays -1 when the extra is missing or not a
        // number, since parseInt also throws NumberFormatException for null.
        int versionCode = -1;
        String versionCodeString = intent.getStringExtra("versionCode");
        try {
            versionCode = Integer.parseInt(versionCodeString);
        } catch (NumberFormatException e) {
            DebugLog.logThrowable(e);
        }
        // For example, versionCode 120 with 118 installed shows only the update prompt; with 120
        // or more installed, handling continues.
        boolean actualVersion = versionCode == -1 || MemoryInfo.getVersionCode(this.fragment.getActivity()) >= versionCode;
        GuideController guideController = this.fragment.getGuideController();
        if (!actualVersion) {
            guideController.showUpdateNeeded(title);
        } else {
            String landscapeId = intent.getStringExtra("landscape");

            // A landscape extra takes precedence over the id.
            if (landscapeId != null) {
                guideController.showLandscapeGuide(title, message, landscapeId);
            } else {
                if (id != null) {
                    // Ids are matched against the constants below, and an unknown id does nothing;
                    // each guide is marked fromNotification before it starts.
                    if (CommonUtils.safeEquals(id, PHOTO_LANDSCAPE)) {
                        PhotoLandscapeGuide guide = new PhotoLandscapeGuide(guideController);
                        guide.fromNotification = true;
                        guide.start();
                    } else if (CommonUtils.safeEquals(id, SALE)) {
                        SaleGuideStep guide = new SaleGuideStep(guideController);
                        guide.fromNotification = true;
                        guide.start();
                    } else if (CommonUtils.safeEquals(id, EASTER_EGG_HUNT)) {
                        EggHuntGuide guide = new EggHuntGuide(guideController);
                        guide.fromNotification = true;
                        guide.start();
                    } else if (CommonUtils.safeEquals(id, URL)) {
                        String url = intent.getStringExtra("url");
                        // A url id without a url extra is ignored.
                        if (url == null) {
                            return;
                        }

                        Activity activity = this.fragment.getActivity();
                        Intent urlIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));

                        try {
                            activity.startActivity(urlIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, LocaleStrings.translate("Error"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            DebugLog.logThrowable(e);
                        }
                    }
                }
            }

        }
    }

    /**
     * Notification ids that handleNotification recognises.
     */
    private static String PHOTO_LANDSCAPE = "photoLandscape";
    private static String EASTER_EGG_HUNT = "easterEggHunt";
    private static String SALE = "sale";
    private static String URL = "url";
}
