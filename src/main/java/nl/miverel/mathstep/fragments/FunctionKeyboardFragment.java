package nl.miverel.mathstep.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import nl.miverel.mathstep.R;

/*
 *  Represents a set of keys that consist of known mathematical functions and symbols:
 *  pi, theta and e, the trigonometric functions and their inverses, and logarithms.
 */
public class FunctionKeyboardFragment extends KeyboardFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Every id used below must exist in keyboard_functions, because findViewById returns null
		// for an id it cannot find.
		LinearLayout parent = (LinearLayout)inflater.inflate(R.layout.keyboard_functions, container, false);
		
		// Special symbols
		this.setKeyboardListener(parent, R.id.keyboard_button_pi, "pi", 2);
		this.setKeyboardListener(parent, R.id.keyboard_button_theta, "theta", 2);
		this.setKeyboardListener(parent, R.id.keyboard_button_e, "e", 2);
		
		// Trigonometrical functions
		this.setKeyboardListener(parent, R.id.keyboard_button_sin, "sin", 6);
		// All function names use flag 6, the value also given to the root keys.
		this.setKeyboardListener(parent, R.id.keyboard_button_cos, "cos", 6);
		this.setKeyboardListener(parent, R.id.keyboard_button_tan, "tan", 6);
		this.setKeyboardListener(parent, R.id.keyboard_button_asin, "asin", 6);
		this.setKeyboardListener(parent, R.id.keyboard_button_acos, "acos", 6);
		this.setKeyboardListener(parent, R.id.keyboard_button_atan, "atan", 6);
		
		// Logarithms
		this.setKeyboardListener(parent, R.id.keyboard_button_log, "log", 6);
		this.setKeyboardListener(parent, R.id.keyboard_button_ln, "ln", 6);
		
		return parent;
	}
}
