/*
 * Invites the user to add their own photo as a landscape, as a guide step. show logs an event,
 * stores -1 as the offer launch count and opens a dialog with a remind-me checkbox. Add or the
 * image opens a RequestPopup anchored to the header photo button. A cancelled dialog or a
 * cancelled popup goes to onSkipped, which may push the next offer further out before finishing.
 * The remindMe field carries the checkbox state from the dialog's close to that later skip.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import app.core.DebugLog;

import rs.lib.mp.Analytics2;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;

import yo.activity.MainActivity;
import yo.app.R;
import yo.app.view.header.HeaderAnchors;
import yo.host.options.GeneralOptions;
import yo.host.options.OfferOptions;

public class PhotoLandscapeGuide extends GuideStep {
	public PhotoLandscapeGuide(GuideHost a) {
		super(a);
	}

	private RequestPopup request;
	/**
	 * Stays false until a dialog close reads the checkbox. The checkbox starts checked.
	 */
	private boolean remindMe = false;

	private EventListener listener = new EventListener<Guide>() {
		@Override
		public void onEvent(Guide event) {
			// The popup is read before the reference is dropped. A cancelled popup counts as a
			// skip, so the remind delay is updated.
			boolean cancelled = request.cancelled;
			DebugLog.logDebug("cancelled=" + cancelled);
			if (cancelled) {
				onSkipped();
			}

			request = null;
			// onSkipped may already have finished the step, so this check stops a second finish.
			if (!isStarted()) return;

			finish();
		}
	};

	private void onAddClicked(Dialog dialog, View view) {
		launchPhotoRequest();
		dialog.dismiss();
	}

	private void onImageClicked(CheckBox remindMeLater, Dialog dialog, View view) {
		boolean remindMe = remindMeLater.isChecked();
		this.remindMe = remindMe;

		launchPhotoRequest();
		dialog.dismiss();
	}

	/**
	 * Runs for a back key or outside touch, before the dismiss listener.
	 */
	private void onCancelled(CheckBox remindMeLater, DialogInterface dialogInterface) {
		boolean remindMe = remindMeLater.isChecked();
		this.remindMe = remindMe;

		onSkipped();
	}

	private void onDismissed(CheckBox remindMeLater, DialogInterface dialogInterface) {
		// Every close path dismisses the dialog, so the checkbox state is recorded here even after
		// Add, which does not read it itself.
		this.remindMe = remindMeLater.isChecked();
	}

	private void onSkipped() {
		DebugLog.logDebug("skipped, remindMe=" + remindMe);
		if (remindMe && !GeneralOptions.isPhotoLandscapeMade()) {
			long count = GeneralOptions.getActivitySessionCount();
			long offerOnNthSession = OfferOptions.getOfferLaunchDelta("photoLandscape");
			// If the session count is 10 and the delta is 5, the next offer is set for session 15
			// and the stored delta becomes 10. Each skip with remind checked doubles the gap.
			long nextLaunchIn = offerOnNthSession * 2;
			long next = count + offerOnNthSession;
			OfferOptions.setOfferLaunchDelta("photoLandscape", nextLaunchIn);
			OfferOptions.setOfferLaunchCount("photoLandscape", next);
		}
		// A skip from the popup listener may arrive after the step has ended, so only a started
		// step finishes.
		if (!isStarted()) return;

		finish();
	}

	private void showDialog() {
		MainActivity activity = getActivity();
		View layout = LayoutInflater.from(activity).inflate(R.layout.create_photo_landscape_dialog_layout, null);
		CheckBox remindMeLater = (CheckBox) layout.findViewById(R.id.alert_checkbox);
		remindMeLater.setVisibility(View.VISIBLE);
		// Checked by default, so skipping reschedules the offer unless the user unchecks it.
		remindMeLater.setChecked(true);
		remindMeLater.setText(LocaleStrings.translate("Remind Me Later"));

		String summaryText = LocaleStrings.translate("Add your photo to YoWindow");
		TextView summary = (TextView) layout.findViewById(R.id.summary);
		summary.setText(summaryText);

		Context context = getApp().getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setView(layout).setCancelable(true);
		Dialog dialog = builder.create();

		Button addButton = (Button) layout.findViewById(R.id.add_button);
		addButton.setText(LocaleStrings.translate("Add"));
		addButton.setOnClickListener(v -> onAddClicked(dialog, v));

		ImageView imageButton = (ImageView) layout.findViewById(R.id.image);
		imageButton.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.eiffel_tower_512, null));
		imageButton.setOnClickListener(v -> onImageClicked(remindMeLater, dialog, v));

		// Touching outside cancels the dialog, which runs onCancelled and then onDismissed.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(d -> onCancelled(remindMeLater, d));
		dialog.setOnDismissListener(d -> onDismissed(remindMeLater, d));

		dialog.show();
	}

	@Override
	protected void show() {
		Analytics2.logEvent("photo_landscape_guide_launch", null);
		// Stores -1 as the launch count when the offer is shown. onSkipped may later replace it
		// with a real session number.
		OfferOptions.setOfferLaunchCount("photoLandscape", -1L);
		showDialog();
	}

	public void launchPhotoRequest() {
		Analytics2.logEvent("photo_landscape_button_discovery", null);
		RequestPopup requestPopup = new RequestPopup(guideHost);
		requestPopup.hasCloseButton = true;
		requestPopup.text = LocaleStrings.translate("Add your photo to YoWindow");
		requestPopup.autoDismiss = true;
		requestPopup.anchor = HeaderAnchors.PHOTO_BUTTON;
		// A one-shot listener, so each popup reports its result once. request is kept for that
		// listener to read.
		requestPopup.onFinished.addOnceListener(listener);
		this.request = requestPopup;
		requestPopup.start();
	}
}
