/*
 * Activity that hosts a LandscapeCardFragment in fragment_container of the landscape_card_activity
 * layout. It passes HostManager's loadCallback to BaseActivity and hands its intent extras to the
 * fragment as arguments.
 */
package yo.host.ui.landscape.card;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import app.host.BaseActivity;
import yo.app.R;
import yo.host.HostManager;

public final class LandscapeCardActivity extends BaseActivity<LandscapeCardFragment> {
	public LandscapeCardActivity() {
		super(HostManager.getInstance().loadCallback, R.id.fragment_container);
	}

	@Override
	protected void doCreate(Bundle bundle) {
		setContentView(R.layout.landscape_card_activity);
	}

	@Override
	protected LandscapeCardFragment doCreateFragment(Bundle bundle) {
		LandscapeCardFragment fragment = new LandscapeCardFragment();
		Intent intent = getIntent();
		Intrinsics.checkNotNullExpressionValue(intent, "intent");
		// Intent.getExtras returns null when the intent carries no extras, and the fragment then
		// gets no arguments.
		fragment.setArguments(intent.getExtras());
		return fragment;
	}
}
