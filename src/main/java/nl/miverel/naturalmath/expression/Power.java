/*
 * Represents a base raised to an exponent as an expression node with an optional sign. Each method
 * passes the work to both children and combines their results, whether for evaluation, LaTeX,
 * C-style code, API text or debug text.
 */
package nl.miverel.naturalmath.expression;

import java.util.List;
import java.util.Map;

public class Power extends Node {
	private Node base;
	private Node exponent;
	
	public Power(Node base, Node exponent) {
		this(base, exponent, false);
	}
	
	public Power(Node base, Node exponent, boolean negative) {
		super(negative);
		
		this.base = base;
		this.exponent = exponent;
	}
	
	public Node getBase() {
		return base;
	}
	
	public Node getExponent() {
		return exponent;
	}
	
	@Override
	public void onSetColor(int color) {
		base.setColor(color);
		exponent.setColor(color);
	}
	
	@Override
	public void getVariables(List<String> variables) {
		base.getVariables(variables);
		exponent.getVariables(variables);
	}
	
	@Override
	public boolean contains(Class nodeClass) {
		// Only the classes of the two direct children are compared before searching inside them,
		// so the Power node itself is never matched.
		return base.getClass() == nodeClass || base.contains(nodeClass) || exponent.getClass() == nodeClass || exponent.contains(nodeClass);
	}
	
	@Override
	public double evaluate(Map<String, Double> variables) throws PseudoNodeException, UnknownVariableException { 
		// If getSign() is -1, base 2 and exponent 3 give -8.
		return getSign() * Math.pow(base.evaluate(variables), exponent.evaluate(variables)); 
	}
	
	@Override
	public String toLatex() throws PseudoNodeException { 
		// Braces already group base and exponent, so each one's outer parentheses are stripped,
		// giving for example {x}^{2}.
		return "(" + getSignPrefix() + "{" + Node.stripParentheses(base.toLatex()) + "}^{" + Node.stripParentheses(exponent.toLatex()) + "})"; 
	}
	
	@Override
	public String toCode() throws PseudoNodeException { 
		return getSignPrefix() + "powf(" + stripParentheses(base.toCode()) + ", " + stripParentheses(exponent.toCode()) + ")"; 
	}
	
	@Override
	public String toAPICode() {
		return "(" + getSignPrefix() + "(" + base.toAPICode() + "^" + exponent.toAPICode() + "))";
	}
	
	@Override
	public String toString() {
		return getSignPrefix() + "Power(" + base.toString() + ", " + exponent.toString() + ")";
	}
}
