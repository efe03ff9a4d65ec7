package nl.miverel.mathstep.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import nl.miverel.mathstep.R;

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
		this.setKeyboardListener(parent, R.id.keyboard_button_a, "a", 2);
		// Letters use flag 2, the same value as x, y and the constants pi, theta and e.
		this.setKeyboardListener(parent, R.id.keyboard_button_b, "b", 2);
		this.setKeyboardListener(parent, R.id.keyboard_button_c, "c", 2);
		
		// Powers
		this.setKeyboardListener(parent, R.id.keyboard_button_square, "^2", 0);
		this.setKeyboardListener(parent, R.id.keyboard_button_cube, "^3", 0);
		this.setKeyboardListener(parent, R.id.keyboard_button_pow, "^", 0);
		
		// Roots
		this.setKeyboardListener(parent, R.id.keyboard_button_square_root, "sqrt", 6);
		// Root keys share flag 6 with function keys such as sin and log, while the power and
		// factorial keys use 0, like the operators.
		this.setKeyboardListener(parent, R.id.keyboard_button_cube_root, "cbrt", 6);
		
		// Factorial
		this.setKeyboardListener(parent, R.id.keyboard_button_factorial, "!", 0);
		
		return parent;
	}
}
