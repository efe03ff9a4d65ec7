/*
 * Fills each row of the stock two-line list item from the cursor that
 * MathStepDatabase.getSavedSolutions returns: column 1 becomes the first line, and column 2, the
 * operation code, picks the second line's string. Flags 0 register no content observer, so the
 * list changes only when the cursor is swapped.
 */
package nl.miverel.mathstep.helpers;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import nl.miverel.mathstep.R;
import nl.miverel.mathstep.app.MathStepDatabase;

/**
 * Lists the saved solutions, newest first: the input and the name of its operation. Item ids are
 * the rows' ids.
 */
public class SolutionAdapter extends CursorAdapter {
	/**
	 * Operation names, indexed by SolutionActivity's OPERATION_ codes.
	 */
	private static final int[] OPERATION_NAMES = {
		R.string.input_dialog_evaluate,
		R.string.input_dialog_simplify,
		R.string.input_dialog_derive,
		R.string.input_dialog_integrate,
		R.string.input_dialog_limit,
		R.string.input_dialog_sum,
		R.string.input_dialog_series,
		R.string.input_dialog_solve
	};
	
	public SolutionAdapter(Context context, MathStepDatabase db) {
		super(context, db.getSavedSolutions(), 0);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
	}
	
	/**
	 * The code indexes OPERATION_NAMES directly: 0 shows evaluate, 7 shows solve, and any code
	 * outside 0 to 7 throws.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
		((TextView) view.findViewById(android.R.id.text2)).setText(OPERATION_NAMES[cursor.getInt(2)]);
	}
}
