/*
 * Hosts a MapFragment under a toolbar with a back arrow. It forwards the distance multiplier, the
 * optional address and the location API key it was launched with. newIntent and onCreate share the
 * extra keys, so they must stay in step.
 */
package com.weldezo.flow.finder.map;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.mazuma.wifi.R;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.weldezo.flow.base.BaseActivity;

public class MapActivity extends BaseActivity {
    Toolbar toolbar;

	public static Intent newIntent(Context context, double multiplier, Address address, String locationApiKeyMap) {
        return new Intent(context, MapActivity.class).putExtra("multiplier", multiplier).putExtra("LOCATION_API_KEY_MAP", locationApiKeyMap).putExtra("ADDRESS_KEY", address);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setSupportActionBar(toolbar = (Toolbar) findViewById(ViewIds.toolbar));
        setTitle(StringRes.search);
        showBackButton();
		
		String locationApiKeyMap = getIntent().getStringExtra("LOCATION_API_KEY_MAP");

        // A missing multiplier falls back to 1. The address may be null, in which case the
        // fragment centres on the detected device location.
        double multiplier = getIntent().getDoubleExtra("multiplier", 1);
		
		Address address = getIntent().getParcelableExtra("ADDRESS_KEY");

        getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.container, MapFragment.newInstance(multiplier, address, locationApiKeyMap))
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is consumed; only home navigates back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

}
