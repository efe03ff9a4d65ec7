/*
 * Carries a missing variable's name; the name is reported only through toString, which builds the
 * message.
 */
package nl.miverel.naturalmath.expression;

public class UnknownVariableException extends Exception {
	private String name;

	public UnknownVariableException(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return "Variable '" + name + "' does not have a floating point value!";
	}
}
