/*
 * Builds the function keypad from the keyboard_functions layout and binds each key, through
 * setKeyboardListener, to a click listener that the hosting InputActivity makes from the key's
 * text and flags. The constant keys pi, theta and e enter their names with FLAG_IDENTIFIER only,
 * while each trigonometric, inverse and logarithm key enters its name with FLAG_IDENTIFIER |
 * FLAG_OPEN_PARENTHESIS. The cast in setKeyboardListener means the fragment works only inside an
 * InputActivity, and every listed R.id must be in this layout, since a null from findViewById
 * would make setOnClickListener throw.
 */
package nl.miverel.mathstep.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import nl.miverel.mathstep.R;

import static nl.miverel.mathstep.activities.InputActivity.FLAG_IDENTIFIER;
import static nl.miverel.mathstep.activities.InputActivity.FLAG_OPEN_PARENTHESIS;

/*
 *  Represents a set of keys that consist of known mathematical functions and symbols:
 *  pi, theta and e, the trigonometric functions and their inverses, and logarithms.
 */
public class FunctionKeyboardFragment extends KeyboardFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout parent = (LinearLayout)inflater.inflate(R.layout.keyboard_functions, container, false);
		
		// Special symbols
		this.setKeyboardListener(parent, R.id.keyboard_button_pi, "pi", FLAG_IDENTIFIER);
		this.setKeyboardListener(parent, R.id.keyboard_button_theta, "theta", FLAG_IDENTIFIER);
		// Each symbol key enters its name as text, so pressing e adds the letter "e" rather than a
		// number.
		this.setKeyboardListener(parent, R.id.keyboard_button_e, "e", FLAG_IDENTIFIER);
		
		// Trigonometrical functions
		this.setKeyboardListener(parent, R.id.keyboard_button_sin, "sin", FLAG_IDENTIFIER | FLAG_OPEN_PARENTHESIS);
		// Both bits are set in one int, so the listener gets a single flag value carrying
		// identifier and open parenthesis together.
		this.setKeyboardListener(parent, R.id.keyboard_button_cos, "cos", FLAG_IDENTIFIER | FLAG_OPEN_PARENTHESIS);
		this.setKeyboardListener(parent, R.id.keyboard_button_tan, "tan", FLAG_IDENTIFIER | FLAG_OPEN_PARENTHESIS);
		this.setKeyboardListener(parent, R.id.keyboard_button_asin, "asin", FLAG_IDENTIFIER | FLAG_OPEN_PARENTHESIS);
		this.setKeyboardListener(parent, R.id.keyboard_button_acos, "acos", FLAG_IDENTIFIER | FLAG_OPEN_PARENTHESIS);
		this.setKeyboardListener(parent, R.id.keyboard_button_atan, "atan", FLAG_IDENTIFIER | FLAG_OPEN_PARENTHESIS);
		
		// Logarithms
		this.setKeyboardListener(parent, R.id.keyboard_button_log, "log", FLAG_IDENTIFIER | FLAG_OPEN_PARENTHESIS);
		// log and ln enter different names, so the two keys are not interchangeable.
		this.setKeyboardListener(parent, R.id.keyboard_button_ln, "ln", FLAG_IDENTIFIER | FLAG_OPEN_PARENTHESIS);
		
		return parent;
	}
}
