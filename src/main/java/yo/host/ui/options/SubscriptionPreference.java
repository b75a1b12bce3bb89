/*
 * Implements a preference row that, at bind time, overwrites its title and summary views with
 * fixed translated text about removing limitations, no ads and all landscapes, replacing whatever
 * title or summary the preference carries.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import rs.lib.mp.locale.LocaleStrings;

import yo.app.R;

public class SubscriptionPreference extends Preference {

	private TextView titleView;
	private TextView summaryView;

	public SubscriptionPreference(Context context) {
		super(context);
	}

	public SubscriptionPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SubscriptionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		View view = holder.itemView;
		// The bound layout must contain R.id.title and R.id.summary; the text is set on them after
		// super has bound the row.
		this.titleView = (TextView) view.findViewById(R.id.title);
		this.titleView.setText(LocaleStrings.translate("Remove limitations"));

		this.summaryView = (TextView) view.findViewById(R.id.summary);
		// Two translated phrases are joined as "A. B." and the joined text is translated once
		// more.
		this.summaryView.setText(LocaleStrings.translate(LocaleStrings.translate("No ads")+". "+ LocaleStrings.translate("All landscapes available")+"."));
	}
}
