package yo.radar;

import android.os.Bundle;

import app.host.BaseActivity;

import yo.app.R;
import yo.host.HostManager;

/**
 * Hosts RadarFragment, which works on this activity's views (R.layout.radar_activity) and reads
 * the radar's settings from this activity's intent extras.
 */
public final class RadarActivity extends BaseActivity<RadarFragment> {

    public RadarActivity() {
        super(HostManager.getInstance().loadCallback, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.radar_activity);
    }

    @Override
    protected RadarFragment doCreateFragment(Bundle savedInstanceState) {
        return new RadarFragment();
    }
}
