/*
 * Holds a signed sum of operands. Evaluation adds them starting from 0, and the text methods join
 * operand output with '+' before folding '+-' into '-'. On a non-negative sum, add and sub return
 * a copy with one more operand, and subtraction is stored as a negated one-element product.
 */
package nl.miverel.naturalmath.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Sum extends Node {
	private List<Node> operands;
	
	/**
	 * A new list with shared operand nodes, so add and sub can append to the copy without touching
	 * this sum.
	 */
	public Sum(Sum other) {
		super(other.isNegative());
		
		operands = new ArrayList<Node>();
		for (Node op : other.operands)
			operands.add(op);
	}
	
	public Sum(List<Node> operands) {
		this(operands, false);
	}
	
	public Sum(List<Node> operands, boolean negative) {
		super(negative);
		
		// The list is stored as given, not copied.
		this.operands = operands;
	}
	
	public Sum(Node a, Node b) {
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
	public Node add(Node n) {
		// A negative sum's sign would cover n too, so n goes beside it instead.
		if (isNegative())
			return super.add(n);
		Sum ns = new Sum(this);
		ns.operands.add(n);
		return ns;
	}
	
	@Override
	public Node sub(Node n) {
		// Subtraction is stored as adding the operand in a negative product, so a sum never holds
		// a separate minus operator and n keeps its sign. A negative sum's sign would cover n too,
		// so n then goes beside it.
		if (isNegative())
			return super.sub(n);
		Sum ns = new Sum(this);
		ns.operands.add(new Product(Collections.singletonList(n), true));
		return ns;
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
		// An empty sum evaluates to 0 before the sign is applied.
		double res = 0;
		for (Node n : operands)
			res += n.evaluate(variables);
		return getSign() * res;
	}
	
	@Override
	public String toLatex() throws PseudoNodeException {
		String code = "";
		for (Node op : operands) {
			// For a negative product, the stripped LaTeX has its first character dropped and is
			// stripped again, and a plain '-' is written in front. Once '+-' is folded,
			// subtracting b reads as a-b.
			if (op instanceof Product && op.isNegative())
				code += "-" + Node.stripParentheses(Node.stripParentheses(op.toLatex()).substring(1)) + "+";
			else
				code += Node.stripParentheses(op.toLatex()) + "+";
		}
		
		if (code.length() > 0)
			code = code.substring(0, code.length() - 1);
		
		// This replace runs over the whole string, so a '+-' coming from inside a nested operand's
		// text is folded as well.
		code = code.replace("+-", "-");
		
		return "(" + getSignPrefix() + "(" + code + "))";
	}
	
	@Override
	public String toCode() throws PseudoNodeException {
		String code = "";
		for (Node op : operands) {
			code += op.toCode() + " + ";
		}
		
		if (code.length() > 0)
			code = code.substring(0, code.length() - 3);
		
		// Turns a separator followed by an operand that starts with '-' into a subtraction, for
		// example "a + -b" into "a - b".
		code = code.replace("+ -", "- ");
		
		return getSignPrefix() + "(" + code + ")";
	}
	
	@Override
	public String toAPICode() {
		String code = "";
		for (Node op : operands) {
			code += Node.stripParentheses(op.toAPICode()) + "+";
		}
		
		if (code.length() > 0)
			code = code.substring(0, code.length() - 1);
		
		code = code.replace("+-", "-");
		
		return "(" + getSignPrefix() + "(" + code + "))";
	}
	
	@Override
	public String toString() {
		String opStr = "";
		for (Node operand : operands) {
			opStr += operand.toString() + ", ";
		}
		
		if (opStr.length() > 0)
			opStr = opStr.substring(0, opStr.length() - 2);
		
		return getSignPrefix() + "Sum(" + opStr + ")";
	}
}
