/*
 * Token for '='; equals treats every EqualityToken as equal, whatever its position.
 */
package nl.miverel.naturalmath.lex;

public class EqualityToken extends Token {
	
	public EqualityToken(int pos) {
		super(pos);
	}
	
	@Override
	public String toString() {
		return "EqualsToken()";
	}
	
	@Override
	public boolean equals(Object other) {
		return other instanceof EqualityToken;
	}
}
