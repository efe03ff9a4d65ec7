/*
 * Builds the screen in code: a padded TextView inside a ScrollView, filled with the string that
 * getText names, so a subclass changes the text by overriding getText alone. The action bar's up
 * button closes the screen.
 */
package nl.miverel.mathstep.activities;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import nl.miverel.mathstep.R;
import nl.miverel.mathstep.helpers.Util;

/**
 * Shows the help text.
 */
public class HelpActivity extends SherlockActivity {
	
	protected int getText() {
		return R.string.help_text;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView text = new TextView(this);
		// 16 dp in pixels for this screen, truncated to an int; at density 2.0 this gives 32.
		int padding = (int) Util.dpToPx(getResources(), 16);
		text.setPadding(padding, padding, padding, padding);
		text.setText(getText());
		
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
		
		// Enable up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
