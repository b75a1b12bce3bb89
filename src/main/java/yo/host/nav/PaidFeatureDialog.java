/*
 * Builds and shows a dialog that offers a paid feature, letting the user go to the unlock screen,
 * start a trial, watch a rewarded video or back out. Callers construct it, set the public fields
 * and setters, optionally call createRewardedVideo, then call show, which reads all of that state
 * once to inflate and fill the layout. The purchaseAction given to show runs when the user takes
 * the trial or a video finishes with success, while the buy button and the image open the unlock
 * screen for featureId instead. Each dismissal disposes any rewarded video controller still held
 * and dispatches dismissEvent.
 */
package yo.host.nav;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.DeviceProfile;
import app.color.ColorUtil;
import app.event.Signal;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.ArrayUtil;

import yo.app.R;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.app.view.ads.RewardedVideoWithFallbackController;

public class PaidFeatureDialog {
    private final Activity activity;
    private Dialog dialog;
    /**
     * Runs on every dismissal, whatever closed the dialog. It disposes a controller still held, so
     * one that was created but never finished is released, and then notifies dismissEvent
     * listeners with a null argument.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override // android.content.DialogInterface.OnDismissListener
        public void onDismiss(DialogInterface dialog) {
            if (PaidFeatureDialog.this.rewardedVideo != null) {
                PaidFeatureDialog.this.rewardedVideo.dispose();
                PaidFeatureDialog.this.rewardedVideo = null;
            }
            PaidFeatureDialog.this.dismissEvent.dispatch(null);
        }
    };
    /**
     * Runs only when the dialog is cancelled (the not now link, back, or a touch outside), not on
     * a plain dismiss. cancelAction may be null.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override // android.content.DialogInterface.OnCancelListener
        public void onCancel(DialogInterface dialog) {
            if (PaidFeatureDialog.this.cancelAction != null) {
                PaidFeatureDialog.this.cancelAction.run();
            }
        }
    };
    /**
     * These public fields are read only inside show, so changing them after show has no effect on
     * the dialog already built. Null text fields fall back to translated defaults there.
     */
    public String descriptionText;
    public Signal dismissEvent;
    public boolean showFeatures;
    public boolean showNotNow;
    public boolean showReward;
    private String title;
    private String summary;
    private String imageFolder;
    private String imageLocales;
    /**
     * A value of -1 means no image: the image view then gets no drawable and no click handler and
     * is hidden. Otherwise the resource also serves as the placeholder while a localized image
     * loads.
     */
    private int imageResId;
    private int featureId;
    /**
     * Zero means no trial. Any other value shows the trial box and hides the reward box.
     */
    private int trialDaysLeft;
    public String buttonText;
    public String notNowText;
    public String rewardMessage;
    public Runnable cancelAction;
    private Runnable purchaseAction;
    /**
     * Set only through createRewardedVideo and cleared after a finished video or on dismissal.
     * Whether it is non-null at show time decides what the watch button does.
     */
    private RewardedVideoWithFallbackController rewardedVideo;

    private void onBuyClick(View view) {
        UnlockNavigator.openUnlockScreen(activity, featureId);
    }

    private void onImageClick(View view) {
        UnlockNavigator.openUnlockScreen(activity, featureId);
    }

    /**
     * showVideo is the value captured when show built the button, so a controller created
     * afterwards is not used. Without a controller the button acts as a direct try that runs
     * purchaseAction.
     */
    private void onWatchClick(boolean showVideo, Dialog dialog, View v) {
        if (showVideo) {
            showRewardVideo();
        } else {
            this.purchaseAction.run();
            dialog.dismiss();
        }
    }

    private void onRewardFinished(Event e) {
        finishRewardVideo(((RewardedVideoWithFallbackController.FinishEvent) e).success);
    }

    /**
     * purchaseAction runs only on a successful finish, but the dialog closes either way. The
     * controller is nulled before dismiss so the dismiss listener, which runs next, does not
     * dispose it a second time.
     */
    private void finishRewardVideo(boolean success) {
        if (success) {
            this.purchaseAction.run();
        }
        this.rewardedVideo.dispose();
        this.rewardedVideo = null;
        this.dialog.dismiss();
    }

    private void showRewardVideo() {
        this.rewardedVideo.show();
    }

    public PaidFeatureDialog(Activity activity, String title, String summary, int featureId) {
        // Defaults: reward and not now shown, the button labelled with the translated full version
        // text, no image (-1) and no trial (0).
        this.showReward = true;
        this.showFeatures = true;
        this.buttonText = LocaleStrings.translate("Get Full Version");
        this.showNotNow = true;
        this.dismissEvent = new Signal();
        this.imageResId = -1;
        this.activity = activity;
        this.title = title;
        this.summary = summary;
        this.featureId = featureId;
    }

    public void show(Runnable purchaseAction) {
        // Stored for the trial and plain try paths and for a successful video, so it must be
        // non-null whenever any of those can be reached.
        this.purchaseAction = purchaseAction;
        View root = LayoutInflater.from(this.activity).inflate(R.layout.paid_feature_dialog_layout, (ViewGroup) null);
        int orientation = this.activity.getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == 1;
        // The app name box gets the opposite visibility choice to the reward flag, and its label
        // is set only when the reward box is off.
        root.findViewById(R.id.yowindow_box).setVisibility(this.showReward ? 8 : 0);
        if (!this.showReward) {
            String titleText = LocaleStrings.translate("YoWindow Weather");
            ((TextView) root.findViewById(R.id.app_name)).setText(titleText);
        }
        TextView titleView = (TextView) root.findViewById(R.id.title);
        titleView.setVisibility(this.title == null ? 8 : 0);
        if (this.title != null) {
            titleView.setText(this.title);
        }
        TextView summaryView = (TextView) root.findViewById(R.id.summary);
        // The summary appears only when it is set and either isPortrait holds or the device is not
        // a phone, so a phone in landscape hides it. The image view below follows the same layout
        // rule.
        summaryView.setVisibility((this.summary == null || !(isPortrait || !DeviceProfile.isPhone)) ? 8 : 0);
        if (this.summary != null) {
            summaryView.setText(this.summary);
        }
        String description = this.descriptionText == null ? LocaleStrings.translate("Remove limitations") : this.descriptionText;
        TextView messageView = (TextView) root.findViewById(R.id.full_version_description);
        messageView.setText(description);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setView(root).setCancelable(true);
        Dialog dialog = builder.create();
        this.dialog = dialog;
        // Both listeners are attached before any button handler exists that could close the
        // dialog.
        dialog.setOnDismissListener(this.dismissListener);
        dialog.setOnCancelListener(this.cancelListener);
        Button addButton = (Button) root.findViewById(R.id.add_button);
        addButton.setText(this.buttonText);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                PaidFeatureDialog.this.onBuyClick(view);
            }
        });
        ImageView image = (ImageView) root.findViewById(R.id.image);
        if (this.imageResId != -1) {
            image.setImageDrawable(this.activity.getResources().getDrawable(this.imageResId));
            image.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    PaidFeatureDialog.this.onImageClick(view);
                }
            });
        }
        // Same layout rule as the summary, plus an image resource must have been set.
        image.setVisibility((this.imageResId == -1 || !(isPortrait || !DeviceProfile.isPhone)) ? 8 : 0);
        // Picks the localized image. With imageLocales "en,ru,de" and language "uk", locale
        // becomes "ru" and ru.jpg under imageFolder is loaded. With "fr" it falls back to en.jpg.
        // If neither matches, or imageLocales is null, only the bundled resource is shown.
        String locale = LocaleStrings.getLanguageCode(LocaleStrings.getLanguage());
        if ("uk".equals(locale)) {
            locale = "ru";
        }
        String imageLocale = null;
        if (this.imageLocales != null) {
            String[] localeList = this.imageLocales.split(",");
            ArrayUtil arrayUtils = ArrayUtil.instance;
            if (arrayUtils.contains(localeList, locale)) {
                imageLocale = locale;
            }
            if (imageLocale == null && arrayUtils.contains(localeList, "en")) {
                imageLocale = "en";
            }
        }
        if (imageLocale != null) {
            PicassoUtil.loadImage(this.imageFolder + "/" + imageLocale + ".jpg", this.imageResId, image);
        }
        // Holds for any nonzero count, including negative ones.
        boolean isDeadlinePreferred = this.trialDaysLeft != 0;
        root.findViewById(R.id.trial_box).setVisibility(isDeadlinePreferred ? 0 : 8);
        if (isDeadlinePreferred) {
            TextView trialDaysLeftView = (TextView) root.findViewById(R.id.trial_days_left_notice);
            // One day left reads "Final day" on a recoloured label. A count of 3 reads "Days left:
            // 3".
            String daysLeft = this.trialDaysLeft == 1 ? LocaleStrings.translate("Final day") : LocaleStrings.translate("Days left:") + " " + this.trialDaysLeft;
            if (this.trialDaysLeft == 1) {
                trialDaysLeftView.setBackgroundColor(ColorUtil.withFullAlpha(11475200));
                trialDaysLeftView.setTextColor(-1);
            }
            trialDaysLeftView.setText(daysLeft);
            Button tryButton = (Button) root.findViewById(R.id.try_button);
            tryButton.setText(LocaleStrings.translate("Try"));
            tryButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    // Unlike the buy button, the trial button runs purchaseAction directly and
                    // closes the dialog without opening the unlock screen.
                    purchaseAction.run();
                    dialog.dismiss();
                }
            });
        }
        View reward = root.findViewById(R.id.reward_box);
        reward.setVisibility(this.showReward ? 0 : 8);
        if (this.showReward) {
            // While a trial is showing, the reward box is hidden even when showReward is true, so
            // at most one of the two offers appears.
            boolean useRewardContext = isDeadlinePreferred ^ true;
            reward.setVisibility(useRewardContext ? 0 : 8);
            if (useRewardContext) {
                TextView watchDescription = (TextView) root.findViewById(R.id.watch_reward_text);
                String rewardDescription = this.rewardMessage == null ? LocaleStrings.translate("Watch a short video to unlock the feature") : this.rewardMessage;
                watchDescription.setText(rewardDescription);
                // b decides both the label and the click path. With a controller the button reads
                // Watch video and plays it. Without one it reads Try, the reward text is hidden,
                // and the button behaves like the trial button.
                boolean b = this.rewardedVideo != null;
                watchDescription.setVisibility(b ? 0 : 8);
                Button watchButton = (Button) root.findViewById(R.id.watch_reward_video);
                watchButton.setText(LocaleStrings.translate(b ? "Watch video" : "Try"));
                watchButton.setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public final void onClick(View view) {
                        PaidFeatureDialog.this.onWatchClick(b, dialog, view);
                    }
                });
            }
        }
        String dismissText = this.notNowText == null ? LocaleStrings.translate("Not now") : this.notNowText;
        SpannableString content = new SpannableString(dismissText);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        TextView notNow = (TextView) root.findViewById(R.id.not_now);
        notNow.setVisibility(this.showNotNow ? 0 : 8);
        notNow.setText(content);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                // cancel rather than dismiss, so cancelAction runs before the dismiss listener.
                dialog.cancel();
            }
        });
        // A touch outside takes the same cancel path as the not now link.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void createRewardedVideo(RewardedVideoOwner rewardedVideo, InterstitialOwner fullscreenVideo) {
        // Must run before show to take effect. The controller's finish event drives
        // finishRewardVideo, which casts it to FinishEvent to read success.
        this.rewardedVideo = new RewardedVideoWithFallbackController(this.activity, rewardedVideo, fullscreenVideo);
        this.rewardedVideo.onFinish.addListener(new EventListener<Event>() {
            @Override // rs.lib.mp.x.EventListener
            public final void onEvent(Event event) {
                PaidFeatureDialog.this.onRewardFinished(event);
            }
        });
    }

    public void setImageResource(int id) {
        this.imageResId = id;
    }

    public void setImageInfo(String imageFolder, String imageLocales) {
        this.imageFolder = imageFolder;
        this.imageLocales = imageLocales;
    }

    public void setTrialDaysLeft(int trialDaysLeft) {
        this.trialDaysLeft = trialDaysLeft;
    }
}
