/*
 * Number token that keeps both the parsed value and its text. The sign flag starts from value < 0,
 * and the lexer flips it for "-3" while the value stays 3.
 */
package nl.miverel.naturalmath.lex;

public class NumberToken extends Token {
	private double value;
	private String valueStr;
	
	public NumberToken(int pos, double value, String valueStr) {
		super(pos, value < 0);
		
		this.value    = value;
		this.valueStr = valueStr;
	}
	
	public double getValue() {
		return value;
	}
	
	public String getValueString() {
		return valueStr;
	}
	
	@Override
	public String toString() {
		return Math.ceil(value) == value ? (getSignPrefix() + "NumberToken(" + (long)value + ")") : (getSignPrefix() + "NumberToken(" + value + ")");
	}
}
