/*
 * Reuses the help screen's layout and up button, swapping in the about text.
 */
package nl.miverel.mathstep.activities;

import nl.miverel.mathstep.R;

/**
 * Shows what the app is and its version, laid out as the help screen.
 */
public class AboutActivity extends HelpActivity {
	
	@Override
	protected int getText() {
		return R.string.about_text;
	}
}
