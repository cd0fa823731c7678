/*
 * Hosts the choose-location layout under an action bar that shows the title but no add, filter or
 * about buttons; it applies no config styling.
 */
package eu.calrator.coupani.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;

import eu.calrator.coupani.structure.ApplicationConfig;
import eu.calrator.vozejkmap.R;

public class ChooseLocationActivity extends BaseActivity {
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true, false, false, false);
        setContentView(R.layout.choose_location_activity);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
    }
    
    @Override
    protected void applyApplicationConfig(ApplicationConfig conf) {
    	
    }

}
