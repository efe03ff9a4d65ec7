/*
 * A leaf holding a numeric literal. The magnitude is stored as a non-negative double and the sign
 * in Node's flag, so Num(-2.5) keeps 2.5 and is negative; the optional string holds any literal
 * text supplied with the number. The LaTeX, API and debug forms print whole values without a
 * decimal part, but toCode always prints the double.
 */
package nl.miverel.naturalmath.expression;

import java.util.List;
import java.util.Map;

public class Num extends Node {
    private double number;
    private String numberStr;

    /**
     * Copies the value, text and sign from another Num; Node's no-argument constructor runs first,
     * and its sign is then overwritten.
     */
    public Num(Num n) {
        number = n.number;
        numberStr = n.numberStr;
        negative = n.negative;
    }

    public Num(double number) {
        this(number, null);
    }

    public Num(double number, String numberStr) {
        // -0.0 is not below zero, so it stays positive.
        super(number < 0);
        this.number = Math.abs(number);
        this.numberStr = numberStr;
    }

    public double getNumber() {
        return number;
    }

    /**
     * Tests the magnitude, so 3.0 and -3.0 both count; NaN never does, and Infinity counts as
     * whole.
     */
    public boolean isInteger() {
        return Math.floor(number) == number;
    }

    public String getNumberString() {
        return numberStr;
    }

    @Override
    public void onSetColor(int c) {

    }

    @Override
    public void getVariables(List<String> vars) {

    }

    @Override
    public boolean contains(Class type) {
        return false;
    }

    @Override
    public double evaluate(Map<String, Double> variables) throws UnknownVariableException {
        return getSign() * number;
    }

    @Override
    public String toLatex() {
        // Whole values print through a long cast: 4.0 gives (4), 2.5 gives (2.5) and -4.0 gives
        // (-4), which callers can strip.
        return Math.ceil(number) == number ? "(" + getSignPrefix() + (long)number + ")" : "(" + getSignPrefix() + number + ")";
    }

    @Override
    public String toCode() throws PseudoNodeException {
        // Keeps the double text, so -4.0 prints as -4.0, and adds no parentheses.
        return getSignPrefix() + number;
    }

    @Override
    public String toAPICode() {
        return Math.ceil(number) == number ? "(" + getSignPrefix() + (long)number + ")" : "(" + getSignPrefix() + number + ")";
    }

    @Override
    public String toString() {
        return Math.ceil(number) == number ? getSignPrefix() + "Num(" + (long)number + ")" : getSignPrefix() + "Num(" + number + ")";
    }
}
