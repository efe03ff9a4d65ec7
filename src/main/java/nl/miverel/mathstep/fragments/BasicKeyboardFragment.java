/*
 * Builds the basic keypad from the keyboard_basic layout and hooks each key, through
 * KeyboardFragment.setKeyboardListener, to a listener from the hosting InputActivity, so the
 * fragment only works inside an InputActivity. Each key is bound to the text it enters and a bit
 * mask of flags: digits carry FLAG_NUMBER, x and y carry FLAG_IDENTIFIER, and operators carry 0.
 */
package nl.miverel.mathstep.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import nl.miverel.mathstep.R;

import static nl.miverel.mathstep.activities.InputActivity.FLAG_NUMBER;
import static nl.miverel.mathstep.activities.InputActivity.FLAG_IDENTIFIER;
import static nl.miverel.mathstep.activities.InputActivity.FLAG_OPEN_PARENTHESIS;

/*
 *  Represents a set of keys that consist of digits and common
 *  mathematical operators: (,) +, -, *, /, =, ., x and y.
 */
public class BasicKeyboardFragment extends KeyboardFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The digit ids are built as names, so i = 3 gives "keyboard_button_3" entering "3", and
		// the String overload resolves each name with getIdentifier, so all ten ids must exist in
		// this layout.
		LinearLayout parent = (LinearLayout)inflater.inflate(R.layout.keyboard_basic, container, false);
		
		// Add all digits.
		for(int i = 0; i <= 9; ++i)
			this.setKeyboardListener(parent, "keyboard_button_"+i, String.valueOf(i), FLAG_NUMBER);
		
		// X and Y.
		this.setKeyboardListener(parent, R.id.keyboard_button_x, "x", FLAG_IDENTIFIER);
		this.setKeyboardListener(parent, R.id.keyboard_button_y, "y", FLAG_IDENTIFIER);
		
		// Add, Subtract, Multiply, Divide
		this.setKeyboardListener(parent, R.id.keyboard_button_plus, "+", 0);
		this.setKeyboardListener(parent, R.id.keyboard_button_minus, "-", 0);
		this.setKeyboardListener(parent, R.id.keyboard_button_multiply, "*", 0);
		this.setKeyboardListener(parent, R.id.keyboard_button_divide, "/", 0);
		
		
		// Parenthesis openings and parenthesis closings.
		this.setKeyboardListener(parent, R.id.keyboard_button_par_open, "", FLAG_OPEN_PARENTHESIS);
		// The opening key above enters empty text and carries only FLAG_OPEN_PARENTHESIS, while
		// this closing key enters ")" with no flag.
		this.setKeyboardListener(parent, R.id.keyboard_button_par_close, ")", 0);
		
		// Dot and equality.
		this.setKeyboardListener(parent, R.id.keyboard_button_comma, ".", 0);
		// The key with id keyboard_button_comma enters a dot, not a comma.
		this.setKeyboardListener(parent, R.id.keyboard_button_equals, "=", 0);
		
		return parent;
	}
}
