package nl.miverel.naturalmath.lex;

public class ParenthesisToken extends Token {
	private Parenthesis pa;
	
	public ParenthesisToken(int pos, Parenthesis pa) {
		super(pos);
		
		this.pa = pa;
	}
	
	public Parenthesis getParenthesis() {
		return pa;
	}
	
	public static enum Parenthesis {
		OPEN, CLOSE;
		
		/**
		 * Returns null for any character other than '(' or ')'. The lexer calls this only on those
		 * two.
		 */
		public static Parenthesis fromChar(char c) {
			switch (c) {
				case '(': return OPEN;
				case ')': return CLOSE;
				default: return null;
			}
		}
	}
	
	@Override
	public String toString() {
		return "ParenthesisToken(" + pa + ")";
	}
}
