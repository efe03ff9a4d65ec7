/*
 * Lexing error holding the input index and a message; toString gives, for example, "4: Unexpected
 * hyphen encountered!".
 */
package nl.miverel.naturalmath.lex;

public class LexerException extends Exception {
	private int pos;
	private String err;
	
	public LexerException(int pos, String err) {
		this.pos = pos;
		this.err = err;
	}
	
	public int getPos() {
		return pos;
	}
	
	@Override
	public String toString() {
		return pos + ": " + err;
	}
}
