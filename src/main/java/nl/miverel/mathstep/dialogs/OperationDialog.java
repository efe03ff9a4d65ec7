/*
 * Parses the expression string passed in the fragment arguments and shows a dialog of the
 * operations that make sense for it, each of which starts another activity with that string.
 * onCreateDialog decides what to offer through the static tests isRealEquation and supportsPlot
 * and the expression's variable count, then wires each choice to one of the private show methods.
 * Below API level 15 the choices are plain list items matched back by their label text; from 15 on
 * they are rows of an inflated layout, hidden with GONE when they do not apply. The expression
 * field is filled by setArguments and again in onCreateDialog, and every show method sends it
 * under the key "expression".
 */
package nl.miverel.mathstep.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.miverel.mathstep.R;
import nl.miverel.mathstep.activities.PlotActivity;
import nl.miverel.mathstep.activities.SolutionActivity;
import nl.miverel.naturalmath.expression.Equality;
import nl.miverel.naturalmath.expression.Expression;
import nl.miverel.naturalmath.expression.Node;
import nl.miverel.naturalmath.expression.Variable;

/*
 *  A dialog that lists all possible operations for the provided expression.
 */
public class OperationDialog extends DialogFragment
{
	// The expression to perform the operations on.
	private String expression;
	
	/**
	 * Reads the "expression" string from the arguments, so callers must put the expression under
	 * that key. The base class keeps them for a recreated dialog, which reads them again in
	 * onCreateDialog.
	 */
	@Override
	public void setArguments(Bundle arguments)
	{
		super.setArguments(arguments);
		// The field is set here too, so it holds the text even before onCreateDialog runs; a null
		// Bundle throws here, because getString is called on it.
		this.expression = arguments.getString("expression");
	}
	
	
	
	// Always reports that operations are available.
	public static boolean hasOperations(String str)
	{
		// The argument is never read, so the result is true for any string, including null.
		return true;
	}
	
	
	
	// Checks if the expression is an equation that is not of the form y = f(...) with no 'y' on the right side.
	public static boolean isRealEquation(Expression exp)
	{
		// Check if it is an equation.
		if(!exp.isEquation())
			return false;
		
		// Get the two sides of the equation.
		Node left = ((Equality)exp.getTree()).getLeft();
		// Both casts are reached only after isEquation returned true.
		Node right = ((Equality)exp.getTree()).getRight();
		
		// Only a left side that is exactly the variable y gets this special case; "2y = x" or "x =
		// 3" fall through and count as real equations.
		if(left instanceof Variable && ((Variable)left).getName().equals("y"))
		{
			List<String> vars = new ArrayList<String>();
			right.getVariables(vars);
			
			// For y = 2x the right side yields [x], so the result is false and the input is
			// treated as a function; for y = y + 1 a y is found and the result is true.
			return vars.contains("y");
		}
		
		return true;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated before parsing and without a parent, this layout is used only on the API 15 and
		// later path and is dropped on parse failure or older devices.
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.dialog_operations, null);
		
		// The expression to perform the operations on.
		Expression exp = null;
		
		try
		{
			this.expression = getArguments().getString("expression");
			// Any exception from reading or parsing, not only a parse error, leads to the
			// incomplete-input dialog below.
			exp = Expression.fromString(this.expression, false);
		}
		catch(Exception e)
		{
			// The parse error is logged, and the dialog says the expression is incomplete.
			Log.e("OperationDialog", "Received unparsable expression!");
			// This fallback has one "Ok" button with no listener, which only closes it, and it
			// offers no operations.
			return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.input_dialog_incomplete_title)
				.setMessage(R.string.input_dialog_incomplete_message)
				.setPositiveButton("Ok", null)
				.create();
		}
		
		// Build dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The title is shared by both paths below; only the way the choices are added differs.
		builder.setTitle(R.string.input_dialog_title);
		
		// Check Android version.
		if(Build.VERSION.SDK_INT < 15)
		{
			// Retrieve all the possible actions.
			final ArrayList<String> items = new ArrayList<String>();
			
			// Plot
			if(OperationDialog.supportsPlot(exp))
				items.add(this.getString(R.string.input_dialog_plot));
			
			// Solve
			if(isRealEquation(exp))
				items.add(this.getString(R.string.input_dialog_solve));
			
			// Evaluate
			if(exp.getVariables().size() == 0 && !isRealEquation(exp))
				items.add(this.getString(R.string.input_dialog_evaluate));
			
			// Simplify
			if(!isRealEquation(exp))
				items.add(this.getString(R.string.input_dialog_simplify));
			
			// Derive
			if(!isRealEquation(exp))
				items.add(this.getString(R.string.input_dialog_derive));
			
			// Integrate
			if(!isRealEquation(exp))
				items.add(this.getString(R.string.input_dialog_integrate));
			
			// Limit
			if(exp.getVariables().size() <= 1 && !isRealEquation(exp))
				items.add(this.getString(R.string.input_dialog_limit));
			
			// Sum
			if(exp.getVariables().size() <= 1 && !isRealEquation(exp))
				items.add(this.getString(R.string.input_dialog_sum));
			
			// Series
			if(!isRealEquation(exp))
				items.add(this.getString(R.string.input_dialog_series));
			
			// The list is copied into an array so the click handler indexes the same labels that
			// setItems shows. Only operations that passed their test are present, so positions
			// shift: for a real equation the array holds just Solve, or Plot then Solve.
			final String[] itemsArray = new String[items.size()];
			for(int i = 0; i < items.size(); ++i)
				itemsArray[i] = items.get(i);
			
			// List all operations.
			builder.setItems(itemsArray, new DialogInterface.OnClickListener()
			{
				// which is a position in itemsArray, so the chosen operation is found by comparing
				// that label with each operation's string in turn, and the first matching branch
				// wins.
				public void onClick(DialogInterface dialog, int which)
				{
					if(itemsArray[which].equals(getString(R.string.input_dialog_plot)))
					{
						// The dialog is dismissed before the activity starts, as in every branch.
						dialog.dismiss();
						showPlot();
					}
					else if(itemsArray[which].equals(getString(R.string.input_dialog_solve)))
					{
						dialog.dismiss();
						showSolve();
					}
					else if(itemsArray[which].equals(getString(R.string.input_dialog_evaluate)))
					{
						dialog.dismiss();
						showEvaluation();
					}
					else if(itemsArray[which].equals(getString(R.string.input_dialog_simplify)))
					{
						dialog.dismiss();
						showSimplification();
					}
					else if(itemsArray[which].equals(getString(R.string.input_dialog_derive)))
					{
						dialog.dismiss();
						showDerivative();
					}
					else if(itemsArray[which].equals(getString(R.string.input_dialog_integrate)))
					{
						dialog.dismiss();
						showIntegral();
					}
					else if(itemsArray[which].equals(getString(R.string.input_dialog_limit)))
					{
						dialog.dismiss();
						showLimit();
					}
					else if(itemsArray[which].equals(getString(R.string.input_dialog_sum)))
					{
						dialog.dismiss();
						showSum();
					}
					else if(itemsArray[which].equals(getString(R.string.input_dialog_series)))
					{
						dialog.dismiss();
						showSeries();
					}
				}
			});
			
			return builder.create();
		}
		
		
		// Display as a custom list on newer Android versions.
		builder.setView(layout);
		// Created before the listeners are set, so each listener can capture this final dialog and
		// dismiss it.
		final AlertDialog dialog = builder.create();
		
		// Plot
		View plotOperation = layout.findViewById(R.id.operations_plot);
		// GONE removes a row from the layout entirely, so the remaining rows close up with no gap.
		if(!OperationDialog.supportsPlot(exp))
			plotOperation.setVisibility(View.GONE);
		
		// Solve
		View solveOperation = layout.findViewById(R.id.operations_solve);
		// This row tests isEquation only, so any equation, including y = 2x, which isRealEquation
		// rejects, keeps Solve here.
		if(!exp.isEquation())
			solveOperation.setVisibility(View.GONE);
		
		// Evaluate
		View evaluateOperation = layout.findViewById(R.id.operations_evaluate);
		// Evaluate needs a constant expression: 2+3 has no variables and keeps it, x+1 hides it,
		// and so does a real equation without variables such as 2 = 3.
		if(exp.getVariables().size() > 0 || isRealEquation(exp))
			evaluateOperation.setVisibility(View.GONE);
		
		// Simplify
		View simplifyOperation = layout.findViewById(R.id.operations_simplify);
		if(isRealEquation(exp))
			simplifyOperation.setVisibility(View.GONE);
		
		// Derive
		View deriveOperation = layout.findViewById(R.id.operations_derive);
		if(isRealEquation(exp))
			deriveOperation.setVisibility(View.GONE);
		
		// Integrate
		View integrateOperation = layout.findViewById(R.id.operations_integrate);
		if(isRealEquation(exp))
			integrateOperation.setVisibility(View.GONE);
		
		// Limit
		View limitOperation = layout.findViewById(R.id.operations_limit);
		// Limit and Sum allow at most one variable, so x^2 keeps them while x*y hides them.
		if(exp.getVariables().size() > 1 || isRealEquation(exp))
			limitOperation.setVisibility(View.GONE);
		
		// Sum
		View sumOperation = layout.findViewById(R.id.operations_sum);
		if(exp.getVariables().size() > 1 || isRealEquation(exp))
			sumOperation.setVisibility(View.GONE);
		
		// Series
		View seriesOperation = layout.findViewById(R.id.operations_series);
		if(isRealEquation(exp))
			seriesOperation.setVisibility(View.GONE);
		
		
		// Set the operation listeners
		
		// Plot
		plotOperation.setOnClickListener(new View.OnClickListener()
		{
			// Listeners are set on hidden rows too; a GONE view is not shown, so it cannot be
			// tapped.
			public void onClick(View view)
			{
				dialog.dismiss();
				showPlot();
			}
		});
		
		// Solve
		solveOperation.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				showSolve();
			}
		});
		
		// Evaluate
		evaluateOperation.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				showEvaluation();
			}
		});
		
		// Simplify
		simplifyOperation.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				showSimplification();
			}
		});
		
		// Derive
		deriveOperation.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				showDerivative();
			}
		});
		
		// Integrate
		integrateOperation.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				showIntegral();
			}
		});
		
		// Limit
		limitOperation.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				showLimit();
			}
		});
		
		// Sum
		sumOperation.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				showSum();
			}
		});
		
		// Series
		seriesOperation.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dialog.dismiss();
				showSeries();
			}
		});
		
		
		// The dialog created before the listeners is returned, so the rows dismiss the same
		// instance the fragment shows.
		return dialog;
	}
	
	
	// Check if the expression can be plotted
	public static boolean supportsPlot(Expression exp)
	{
		// For an equation, each side's variables are collected separately and judged by the four
		// cases below.
		if(exp.getTree() instanceof Equality)
		{
			Equality eq = (Equality)exp.getTree();
			
			ArrayList<String> leftVariables = new ArrayList<String>();
			ArrayList<String> rightVariables = new ArrayList<String>();
			
			eq.getLeft().getVariables(leftVariables);
			eq.getRight().getVariables(rightVariables);
			
			// Plottable cases: one side constant and the other with at most one variable (3 = x),
			// both sides with the same single variable (x^2 = x), or y alone on the left with a
			// constant or one non-y variable on the right (y = x^2); a = b has two different
			// variables and fails every case.
			return (leftVariables.size() == 0 && rightVariables.size() <= 1) ||
					(rightVariables.size() == 0 && leftVariables.size() <= 1) ||
					(leftVariables.size() == 1 && rightVariables.size() == 1 && leftVariables.get(0).equals(rightVariables.get(0))) ||
					(leftVariables.size() == 1 && leftVariables.get(0).equals("y") &&
					 (rightVariables.size() == 0 || (rightVariables.size() == 1 && !rightVariables.get(0).equals("y"))));
		}
		else
		{
			List<String> variables = exp.getVariables();
			// A plain expression can be plotted if it is constant or uses one variable other than
			// y: sin(x) passes, 2y does not.
			return variables.size() == 0 || (variables.size() == 1 && !variables.get(0).equals("y"));
		}
	}
	
	
	// Create a plot
	private void showPlot()
	{
		// Passes the raw string kept in the expression field, not the parsed Expression, to the
		// plot activity under the "expression" key.
		Intent plotIntent = new Intent(getActivity(), PlotActivity.class);
		plotIntent.putExtra("expression", this.expression);
		this.startActivity(plotIntent);
	}
	
	// Show the solve activity layout
	private void showSolve()
	{
		Intent solveIntent = new Intent(getActivity(), SolutionActivity.class);
		solveIntent.putExtra("expression", this.expression);
		// SolutionActivity gets the same string and a constant naming the operation; only this
		// constant differs between this method and the other SolutionActivity launchers.
		solveIntent.putExtra("operation", SolutionActivity.OPERATION_SOLVE);
		this.startActivity(solveIntent);
	}
	
	// Show the evaluation activity layout
	private void showEvaluation()
	{
		Intent evaluateIntent = new Intent(getActivity(), SolutionActivity.class);
		evaluateIntent.putExtra("expression", this.expression);
		evaluateIntent.putExtra("operation", SolutionActivity.OPERATION_EVALUATE);
		this.startActivity(evaluateIntent);
	}
	
	// Show the simplification activity layout
	private void showSimplification()
	{
		Intent simplifyIntent = new Intent(getActivity(), SolutionActivity.class);
		simplifyIntent.putExtra("expression", this.expression);
		simplifyIntent.putExtra("operation", SolutionActivity.OPERATION_SIMPLIFY);
		this.startActivity(simplifyIntent);
	}
	
	// Show the derivative activity layout
	private void showDerivative()
	{
		Intent deriveIntent = new Intent(getActivity(), SolutionActivity.class);
		deriveIntent.putExtra("expression", this.expression);
		deriveIntent.putExtra("operation", SolutionActivity.OPERATION_DERIVE);
		this.startActivity(deriveIntent);
	}
	
	// Show the integral activity layout
	private void showIntegral()
	{
		Intent integrateIntent = new Intent(getActivity(), SolutionActivity.class);
		integrateIntent.putExtra("expression", this.expression);
		integrateIntent.putExtra("operation", SolutionActivity.OPERATION_INTEGRATE);
		this.startActivity(integrateIntent);
	}
	
	// Show the limit activity layout
	private void showLimit()
	{
		Intent limitIntent = new Intent(getActivity(), SolutionActivity.class);
		limitIntent.putExtra("expression", this.expression);
		limitIntent.putExtra("operation", SolutionActivity.OPERATION_LIMIT);
		this.startActivity(limitIntent);
	}
	
	// Show the sum activity layout
	private void showSum()
	{
		Intent sumIntent = new Intent(getActivity(), SolutionActivity.class);
		sumIntent.putExtra("expression", this.expression);
		sumIntent.putExtra("operation", SolutionActivity.OPERATION_SUM);
		this.startActivity(sumIntent);
	}
	
	// Show the series expansion activity layout
	private void showSeries()
	{
		Intent expansionIntent = new Intent(getActivity(), SolutionActivity.class);
		expansionIntent.putExtra("expression", this.expression);
		expansionIntent.putExtra("operation", SolutionActivity.OPERATION_SERIES);
		// All eight SolutionActivity launchers build their intent the same way, from the
		// expression field and one operation constant.
		this.startActivity(expansionIntent);
	}
}
