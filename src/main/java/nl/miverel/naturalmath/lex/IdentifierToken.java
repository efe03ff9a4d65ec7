/*
 * Token for a name made of letters and digits; a leading hyphen is kept in the negative flag,
 * which toString shows as '-'.
 */
package nl.miverel.naturalmath.lex;

public class IdentifierToken extends Token {
	private String identifier;
	
	public IdentifierToken(int pos, String identifier, boolean negative) {
		super(pos, negative);
		
		this.identifier = identifier;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	@Override
	public boolean isNegative() {
		return negative;
	}
	
	@Override
	public String toString() {
		return "IdentifierToken(" + (negative ? "-" : "") + identifier + ")";
	}
}
