/*
 * Pairs a parsed input with its operation code and answer items, the values of one saved_solutions
 * row.
 */
package nl.miverel.mathstep.models;

import java.util.List;

import nl.miverel.naturalmath.expression.Expression;

/**
 * A saved solution: the input, its operation and the items of the answer.
 */
public class Solution {
	public int id;
	public Expression input;
	public int operation;
	public List<ResultItem> solution;
	
	public Solution(int id, Expression input, int operation, List<ResultItem> solution) {
		this.id = id;
		this.input = input;
		this.operation = operation;
		this.solution = solution;
	}
	
	/**
	 * Gives id 0, which no stored row has, since AUTOINCREMENT ids start at 1.
	 */
	public Solution(Expression input, int operation, List<ResultItem> solution) {
		this(0, input, operation, solution);
	}
}
