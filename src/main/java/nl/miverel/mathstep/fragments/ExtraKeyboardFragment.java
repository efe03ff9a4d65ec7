/*
 * Builds the extra keypad from the keyboard_extra layout and binds its keys to the hosting
 * InputActivity through setKeyboardListener. Letter keys carry FLAG_IDENTIFIER, the power and
 * factorial keys enter their symbols with no flag, and the root keys combine FLAG_IDENTIFIER with
 * FLAG_OPEN_PARENTHESIS.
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
 *  Represents a set of keys that consist of powers, roots, letters, and factorial.
 */
public class ExtraKeyboardFragment extends KeyboardFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout of the keyboard.
		LinearLayout parent = (LinearLayout)inflater.inflate(R.layout.keyboard_extra, container, false);
		
		// Letters a, b, and c
		this.setKeyboardListener(parent, R.id.keyboard_button_a, "a", FLAG_IDENTIFIER);
		this.setKeyboardListener(parent, R.id.keyboard_button_b, "b", FLAG_IDENTIFIER);
		this.setKeyboardListener(parent, R.id.keyboard_button_c, "c", FLAG_IDENTIFIER);
		
		// Powers
		this.setKeyboardListener(parent, R.id.keyboard_button_square, "^2", 0);
		// The square and cube keys enter a whole exponent such as "^2", while the pow key enters
		// only "^" and leaves the exponent to be typed.
		this.setKeyboardListener(parent, R.id.keyboard_button_cube, "^3", 0);
		this.setKeyboardListener(parent, R.id.keyboard_button_pow, "^", 0);
		
		// Roots
		this.setKeyboardListener(parent, R.id.keyboard_button_square_root, "sqrt", FLAG_IDENTIFIER | FLAG_OPEN_PARENTHESIS);
		// The flags are bit masks, so | sets both bits for each root key, which enters its
		// function name, "sqrt" or "cbrt".
		this.setKeyboardListener(parent, R.id.keyboard_button_cube_root, "cbrt", FLAG_IDENTIFIER | FLAG_OPEN_PARENTHESIS);
		
		// Factorial
		this.setKeyboardListener(parent, R.id.keyboard_button_factorial, "!", 0);
		
		// The layout is returned unattached because inflate was given false, and the fragment
		// system adds it to the container.
		return parent;
	}
}
