/*
 * Token for one of the five binary operator characters; equals compares only the operator and
 * ignores position.
 */
package nl.miverel.naturalmath.lex;

public class OperatorToken extends Token {
	private Operator op;
	
	public OperatorToken(int pos, Operator op) {
		super(pos);
		
		this.op = op;
	}
	
	public Operator getOperator() {
		return op;
	}
	
	public static enum Operator {
		ADD, SUBTRACT, MULTIPLY, DIVIDE, POWER;
		
		public static Operator fromChar(char c) {
			switch (c) {
				case '+': return ADD;
				case '-': return SUBTRACT;
				case '*': return MULTIPLY;
				case '/': return DIVIDE;
				case '^': return POWER;
				// Any other character maps to null; the lexer calls this only after checking that
				// the character is one of the five.
				default: return null;
			}
		}
	}
	
	@Override
	public boolean equals(Object other) {
		boolean same = false;
		if (other instanceof OperatorToken) {
			OperatorToken that = (OperatorToken)other;
			if (this.op == that.op)
				same = true;
		}
		return same;
	}
	
	@Override
	public String toString() {
		return "OperatorToken(" + op + ")";
	}
}
