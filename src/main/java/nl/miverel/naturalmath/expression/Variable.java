/*
 * A named variable leaf with an optional sign. It has no children, so coloring does nothing, and
 * evaluation looks its name up in the supplied map.
 */
package nl.miverel.naturalmath.expression;

import java.util.List;
import java.util.Map;

public class Variable extends Node {
	private String name;
	
	public Variable(String name) {
		this(name, false);
	}
	public Variable(String name, boolean negative) {
		super(negative);
		
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Only the name "theta" is replaced, by the Greek letter; every other name is returned
	 * unchanged.
	 */
	public String getNiceName() {
		if (name.equals("theta"))
			return "\u03b8";
		else
			return name;
	}

	@Override
	public void onSetColor(int color) { }
	
	@Override
	public boolean isConstant() {
		return false;
	}
	
	@Override
	public void getVariables(List<String> variables) {
		// Adds the name only once, so a variable used several times appears a single time in the
		// list.
		if (!variables.contains(name))
			variables.add(name);
	}
	
	@Override
	public boolean contains(Class nodeClass) {
		return false; // Current type is variable, comparing it doesn't make sense
	}
	
	@Override
	public double evaluate(Map<String, Double> variables) throws UnknownVariableException {
		Double val = variables.get(name);
		// A name that is absent from the map, or mapped to null, throws instead of evaluating.
		if (val == null)
			throw new UnknownVariableException(name);
		else
			return getSign() * val;
	}
	
	@Override
	public String toLatex() throws PseudoNodeException { 
		if (name.equals("theta")) // Render theta with latex's escape
			return "(" + getSignPrefix() + "\\theta)"; 
		else
			return "(" + getSignPrefix() + name + ")"; 
	}
	
	@Override
	public String toCode() throws PseudoNodeException {
		return getSignPrefix() + name; 
	}
	
	@Override
	public String toAPICode() {
		return "(" + getSignPrefix() + name + ")"; 
	}
	
	@Override
	public String toString() {
		return getSignPrefix() + "Variable(" + name + ")";
	}
}
