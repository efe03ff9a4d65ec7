/*
 * Token for the '#' entry marker, carrying its position and sign flag.
 */
package nl.miverel.naturalmath.lex;

public class EntryToken extends Token {

	public EntryToken(int pos, boolean negative) {
		super(pos, negative);
	}
	
	@Override
	public String toString() {
		return "EntryToken()";
	}
}
