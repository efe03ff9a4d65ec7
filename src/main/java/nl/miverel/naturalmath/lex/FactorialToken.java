/*
 * Token for '!'; equals treats every FactorialToken as equal, ignoring position.
 */
package nl.miverel.naturalmath.lex;

public class FactorialToken extends Token {
	
	public FactorialToken(int pos) {
		super(pos);
	}
	
	@Override
	public String toString() {
		return "FactorialToken()";
	}
	
	@Override
	public boolean equals(Object other) {
		return other instanceof FactorialToken;
	}
	
}
