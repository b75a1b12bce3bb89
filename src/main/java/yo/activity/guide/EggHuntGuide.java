/*
 * Shows the Easter egg hunt welcome as a guide step. show opens a dialog, and the step finishes
 * when that dialog is dismissed in any way. Before the dialog appears, showWelcome logs an
 * analytics event, marks the stage's egg hunt model as welcome-seen and saves it. The dialog
 * reuses the new-feature layout with its new label hidden.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import java.util.HashMap;

import rs.lib.mp.Analytics2;
import rs.lib.mp.locale.LocaleStrings;

import yo.activity.MainActivity;
import yo.app.AppController;
import yo.app.R;
import yo.host.options.EggHuntStorage;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

public class EggHuntGuide extends GuideStep {

	public EggHuntGuide(GuideHost host) {
		super(host);
	}

	private void onWelcomeDismissed() {
		finish();
	}

	@Override
	protected void show() {
		// Passing the callback lets showWelcome be reused without ending a guide. Here, dismissal
		// finishes this step.
		showWelcome(EggHuntGuide.this::onWelcomeDismissed);
	}

	public void showWelcome(Runnable callback) {
		HashMap<String, String> logParam = new HashMap<>();
		logParam.put("action", "welcome");
		Analytics2.logEvent("eggHunt", logParam);

		AppController act = this.guideHost.getFragment().getAppController();
		EggHuntModel model = act.getStageView().view.yostage.getLandscape().getStageModel().eggHuntModel;
		// Saving before the dialog shows means the welcome counts as seen even if the app is
		// closed while it is open.
		model.welcomeSeen = true;
		EggHuntStorage.saveEggs(model);
		String title = LocaleStrings.translate("Easter egg hunt");

		// The {0} placeholder is filled with "15", so the summary reports fifteen eggs.
		String summary = LocaleStrings.formatString("Try to find {0} eggs we have hidden in YoWindow", "15");

		MainActivity mainActivity = this.guideHost.getFragment().getMainActivity();
		View layout = LayoutInflater.from(mainActivity).inflate(R.layout.new_feature_dialog_layout, null);
		TextView titleView = (TextView) layout.findViewById(R.id.title);
		titleView.setText(title);

		TextView summaryView = (TextView) layout.findViewById(R.id.summary);
		summaryView.setText(summary);

		TextView newText = (TextView) layout.findViewById(R.id.new_text);
		// Hides the layout's new label, which this dialog does not use.
		newText.setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(act.getContext());
		// A cancelable dialog still closes on the back key. Outside touches are turned off further
		// below.
		builder.setView(layout).setCancelable(true);
		Dialog dialog = builder.create();

		Button closeButton = (Button) layout.findViewById(R.id.ok_button);
		closeButton.setText(LocaleStrings.translate("Start"));
		// Both the Start button and the image close the dialog, and each path ends in the dismiss
		// listener.
		closeButton.setOnClickListener(v -> dialog.dismiss());

		ImageView imageButton = (ImageView) layout.findViewById(R.id.image);
		Resources r = this.guideHost.getFragment().getResources();
		imageButton.setImageDrawable(ResourcesCompat.getDrawable(r, R.drawable.egg_hunt_512, null));
		imageButton.setOnClickListener(v -> dialog.dismiss());

		dialog.setCanceledOnTouchOutside(false);
		// Every close path, including a back-key cancel, passes through dismiss, so this listener
		// is the single point where the callback runs. A null callback just closes the dialog.
		dialog.setOnDismissListener(dialogInterface -> {
			if (callback != null) {
				callback.run();
			}
		});

		dialog.show();
	}
}
