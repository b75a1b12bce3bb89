/*
 * Hosts the stations map screen: BaseActivity, given the host load callback and the fragment
 * container id, drives creation, while this class inflates the layout with the action bar hidden
 * and hands a new StationsMapFragment the launching intent's extras as its arguments.
 */
package yo.host.ui.weather.map;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.host.BaseActivity;

import yo.app.R;
import yo.host.HostManager;

public final class StationsMapActivity extends BaseActivity<StationsMapFragment> {

    public StationsMapActivity() {
        super(HostManager.getInstance().loadCallback, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.stations_map_activity);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

    }

    @Override
    protected StationsMapFragment doCreateFragment(Bundle savedInstanceState) {
        StationsMapFragment fragment = new StationsMapFragment();
        Intent intent = this.getIntent();
        // The fragment reads its coordinates and location id from these extras, so the launching
        // intent should carry the keys StationsMapArgs.newArguments writes.
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
}
