/*
 * Token for '(' or ')', recording which one as an enum value.
 */
package nl.miverel.naturalmath.lex;

public class ParenthesisToken extends Token {
	private Parenthesis parenthesis;
	
	public ParenthesisToken(int pos, Parenthesis parenthesis) {
		super(pos);
		
		this.parenthesis = parenthesis;
	}
	
	public Parenthesis getParenthesis() {
		return parenthesis;
	}
	
	public static enum Parenthesis {
		OPEN, CLOSE;
		
		public static Parenthesis fromChar(char c) {
			switch (c) {
				case '(': return OPEN;
				case ')': return CLOSE;
				// Other characters give null; the lexer passes only '(' or ')'.
				default: return null;
			}
		}
	}
	
	@Override
	public String toString() {
		return "ParenthesisToken(" + parenthesis + ")";
	}
}
