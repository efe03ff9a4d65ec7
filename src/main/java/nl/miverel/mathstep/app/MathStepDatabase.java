/*
 * Saves and loads solutions in the SQLite table saved_solutions, one row per solution. A row holds
 * the expression's input string, an operation code and the solution list as Gson JSON wrapped in a
 * ResultList. Loading rebuilds a Solution by re-parsing the input string, and a row that fails to
 * parse is treated as absent. The database is opened writable once in the constructor.
 */
package nl.miverel.mathstep.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import nl.miverel.mathstep.helpers.DatabaseHelper;
import nl.miverel.mathstep.models.ResultList;
import nl.miverel.mathstep.models.Solution;
import nl.miverel.naturalmath.expression.Expression;
import nl.miverel.naturalmath.lex.LexerException;
import nl.miverel.naturalmath.parse.ParserException;

public class MathStepDatabase
{
	private SQLiteDatabase db;
	private DatabaseHelper helper;

	public MathStepDatabase(Context context)
	{
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
	}

	public Solution getSavedSolution(int id)
	{
		Cursor cursor = db.query("saved_solutions", null, "id = ?", new String[] {String.valueOf(id)}, null, null, null);

		if (cursor.moveToFirst())
		{
			try
			{
				Solution solution = makeSolution(cursor);
				cursor.close();
				return solution;
			}
			catch (Exception ignored)
			{
				cursor.close();
			}
		}
		else
		{
			cursor.close();
		}

		return null;
	}

	public Solution getSavedSolution(Expression input, int operation)
	{
		// Matches the exact input string and operation; if several rows match, the first one the
		// query returns is used.
		Cursor cursor = db.query("saved_solutions", null, "input = ? AND operation = ?", new String[] {input.getInputString(),
				String.valueOf(operation)}, null, null, null);

		if (cursor.moveToFirst())
		{
			try
			{
				Solution solution = makeSolution(cursor);
				cursor.close();
				return solution;
			}
			catch (Exception ignored)
			{
				cursor.close();
			}
		}
		else
		{
			cursor.close();
		}

		return null;
	}

	public void removeSavedSolution(int id)
	{
		db.delete("saved_solutions", "id = ?", new String[] {String.valueOf(id)});
	}

	/**
	 * Reads columns by position, so the table's columns must be id, input, operation and solution
	 * in that order, since a null projection returns them in table order.
	 */
	private Solution makeSolution(Cursor cursor) throws LexerException, ParserException
	{
		return new Solution(cursor.getInt(0), Expression.fromString(cursor.getString(1)), cursor.getInt(2),
				new Gson().fromJson(cursor.getString(3), ResultList.class).list);
	}

	public Cursor getSavedSolutions()
	{
		// id is aliased to _id, which Android's CursorAdapter requires; the newest rows come
		// first.
		return db.rawQuery("SELECT id AS _id, input, operation, solution FROM saved_solutions ORDER BY id DESC", null);
	}

	public void addSavedSolution(Solution solution)
	{
		ContentValues data = new ContentValues();
		data.put("input", solution.input.getInputString());
		data.put("operation", solution.operation);
		// The list is wrapped in ResultList so the JSON is an object; makeSolution reads its list
		// field back.
		data.put("solution", new Gson().toJson(new ResultList(solution.solution)));

		// id is not set here, so the table assigns it.
		db.insert("saved_solutions", null, data);
	}
}
