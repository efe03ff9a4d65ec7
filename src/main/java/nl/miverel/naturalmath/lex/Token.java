/*
 * Base token holding its input position and a sign flag.
 */
package nl.miverel.naturalmath.lex;

public class Token {
	public int pos; // Position within input string
	public boolean negative;

	public Token(int pos) {
		this(pos, true);
	}
	
	public Token(int pos, boolean negative) {
		this.pos = pos;
		this.negative = negative;
	}

	public boolean isNegative() {
		return negative;
	}
	
	/**
	 * Changes this token in place and returns it, so the call can be chained, as in
	 * readNumber().flipSign().
	 */
	public Token flipSign() {
		negative = !negative;
		return this;
	}
	
	@Override
	public String toString() {
		return this.getSignPrefix() + "Token()";
	}
	
	protected String getSignPrefix() {
		return negative ? "-" : "";
	}
}
