/*
 * Shows the preferences from R.xml.settings, which the framework saves in the default shared
 * preferences, the same store that useDegrees reads; the up button closes the screen.
 */
package nl.miverel.mathstep.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import nl.miverel.mathstep.R;

public class SettingsActivity extends SherlockPreferenceActivity {
	
	/**
	 * Must equal the key of the degrees preference in R.xml.settings, or useDegrees keeps
	 * returning its false default.
	 */
	private static final String KEY_DEGREES = "use_degrees";
	
	/**
	 * Whether angles are read and given in degrees instead of radians.
	 */
	public static boolean useDegrees(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DEGREES, false);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// Enable up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// finish goes back to the screen underneath rather than starting a new parent.
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
