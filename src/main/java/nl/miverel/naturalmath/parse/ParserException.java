/*
 * Checked parse error whose toString returns only its message, without the class name.
 */
package nl.miverel.naturalmath.parse;

public class ParserException extends Exception {

	private String err;
	
	public ParserException(String err) {
		super(err);
		this.err = err;
	}
	
	@Override
	public String toString() {
		return err;
	}
	
}
