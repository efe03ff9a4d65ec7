/*
 * Holds a signed product of any number of operands. Evaluation multiplies the operands starting
 * from 1, and each text method joins the operands' output with a separator, then trims the
 * trailing one. mul builds a new product instead of changing this one.
 */
package nl.miverel.naturalmath.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Product extends Node {
	private List<Node> operands;
	
	/**
	 * Copies into a new list, so appending to the copy, as mul does, leaves the other product's
	 * operands unchanged; the operand nodes themselves are shared.
	 */
	public Product(Product other) {
		super(other.isNegative());
		
		operands = new ArrayList<Node>();
		for (Node op : other.operands)
			operands.add(op);
	}
	
	public Product(List<Node> operands) {
		this(operands, false);
	}
	public Product(List<Node> operands, boolean negative) {
		super(negative);
		
		// The given list is kept as is, not copied, so later changes to it change this product.
		this.operands = operands;
	}
	
	public Product(Node a, Node b) {
		super(false);
		
		List<Node> ops = new ArrayList<Node>();
		ops.add(a);
		ops.add(b);
		this.operands = ops;
	}
	
	public List<Node> getOperands() {
		return operands;
	}
	
	@Override
	public void onSetColor(int color) {
		for (Node op : operands)
			op.setColor(color);
	}
	
	@Override
	public Node mul(Node n) {
		Product np = new Product(this);
		np.operands.add(n);
		return np;
	}
	
	@Override
	public void getVariables(List<String> variables) {
		for (Node op : operands)
			op.getVariables(variables);
	}
	
	@Override
	public boolean contains(Class nodeClass) {
		for (Node op : operands)
			if (op.getClass() == nodeClass || op.contains(nodeClass))
				return true;
		return false;
	}
	
	@Override
	public double evaluate(Map<String, Double> variables) throws PseudoNodeException, UnknownVariableException {
		// Starting at 1 makes an empty product evaluate to 1 before the sign is applied.
		double res = 1;
		for (Node n : operands)
			res *= n.evaluate(variables);
		return getSign() * res;
	}
	
	@Override
	public String toLatex() throws PseudoNodeException {
		String code = "";
		for (Node op : operands) {
			// Sum operands keep their outer parentheses so their terms stay grouped inside the
			// product; every other operand is stripped.
			if (!(op instanceof Sum))
				code += Node.stripParentheses(op.toLatex()) + " ";
			else
				code += op.toLatex() + " ";
		}
		
		if (code.length() > 0)
			code = code.substring(0, code.length() - 1);
		
		return "(" + getSignPrefix() + "(" + code + "))";
	}
	
	@Override
	public String toCode() throws PseudoNodeException {
		String code = "";
		for (Node op : operands) {
			code += op.toCode() + " * ";
		}
		
		// Removes the final " * " separator, which is three characters long; with no operands the
		// text stays empty.
		if (code.length() > 0)
			code = code.substring(0, code.length() - 3);
		
		return getSignPrefix() + "(" + code + ")";
	}
	
	@Override
	public String toAPICode() {
		String code = "";
		for (Node op : operands) {
			if (!(op instanceof Sum))
				code += Node.stripParentheses(op.toAPICode()) + "*";
			else
				code += op.toAPICode() + "*";
		}
		
		if (code.length() > 0)
			code = code.substring(0, code.length() - 1);
		
		return "(" + getSignPrefix() + code + ")";
	}
	
	@Override
	public String toString() {
		String opStr = "";
		for (Node operand : operands) {
			opStr += operand.toString() + ", ";
		}
		
		if (opStr.length() > 0)
			opStr = opStr.substring(0, opStr.length() - 2);
		
		return getSignPrefix() + "Product(" + opStr + ")";
	}
}
