/*
 * Marks a hyphen placed directly before '(' as negating that group.
 */
package nl.miverel.naturalmath.lex;

public class NegationToken extends Token {
	public NegationToken(int pos) {
		super(pos);
	}
	
	@Override
	public String toString() {
		return "NegationToken()";
	}
}
