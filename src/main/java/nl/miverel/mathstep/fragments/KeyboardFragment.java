package nl.miverel.mathstep.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import nl.miverel.mathstep.activities.InputActivity;

/**
 * Base class for keyboard pages. The host activity must be an InputActivity, because both helpers
 * cast getActivity() to it.
 */
public abstract class KeyboardFragment extends Fragment
{
	// Cast to input activity and set a listener for the specified view.
	public void setKeyboardListener(View parent, int id, String input, int flags)
	{
		InputActivity activity = (InputActivity)this.getActivity();
		parent.findViewById(id).setOnClickListener(activity.getInputClickListener(input, flags));
	}
	
	// Overloaded method that uses a String to find the appropriate button.
	public void setKeyboardListener(View parent, String id, String input, int flags)
	{
		InputActivity activity = (InputActivity)this.getActivity();
		// getIdentifier returns 0 when no id has that name, so the name must match an id resource
		// in the app's package.
		parent.findViewById(this.getResources().getIdentifier(id, "id", activity.getPackageName())).setOnClickListener(activity.getInputClickListener(input, flags));
	}
}
