/*
 * Receives derivation steps: blocks opened with a color per nesting level, each holding
 * explanations and expressions.
 */
package nl.miverel.naturalmath.operations;

import nl.miverel.naturalmath.expression.Expression;

public interface OutputWriter {

	void addExplanation(String explanation, Object block);
	void addExpression(Expression expression, Object block);
	Object addBlock(int color);
	int getColor(int level);
	
}
