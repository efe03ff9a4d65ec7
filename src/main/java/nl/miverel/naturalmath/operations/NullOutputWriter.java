/*
 * OutputWriter that throws away every step: it records nothing, its blocks are null and every
 * color is 0. One shared instance serves all callers.
 */
package nl.miverel.naturalmath.operations;

import nl.miverel.naturalmath.expression.Expression;

public class NullOutputWriter implements OutputWriter {

	private static NullOutputWriter instance = new NullOutputWriter();
	public static NullOutputWriter getInstance() {
		return instance;
	}
	
	@Override
	public void addExplanation(String explanation, Object block) {}
	@Override
	public void addExpression(Expression expression, Object block) {}
	@Override
	public Object addBlock(int color) { return null; }
	@Override
	public int getColor(int level) { return 0; }
	
}
