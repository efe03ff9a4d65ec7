/*
 * Represents a numerator over a denominator. The constructor normalises the sign so that a
 * negative numerator becomes positive and the fraction takes the sign instead. mul and div fold a
 * further factor into the numerator or the denominator rather than nesting another fraction.
 * Evaluation divides the two evaluated parts and applies the sign; the renderings use \frac in
 * LaTeX and a slash in the code forms.
 */
package nl.miverel.naturalmath.expression;

import java.util.List;
import java.util.Map;

public class Fraction extends Node {
    private Node numerator, denominator;

    public Fraction(Node numerator, Node denominator) {
        this(numerator, denominator, false);
    }

    public Fraction(Node numerator, Node denominator, boolean negative) {
        super(negative);
        this.numerator = numerator;
        this.denominator = denominator;

        // Example: Fraction(Num -3, Num 4) ends up as a negative fraction of 3 over 4, while with
        // negative set it becomes a positive 3/4. The numerator node is changed in place by
        // flipSign, and a negative denominator is left as it is.
        if (numerator.isNegative()) {
            numerator.flipSign();
            flipSign();
        }
    }

    public Node getNumerator() {
        return numerator;
    }

    public Node getDenominator() {
        return denominator;
    }

    @Override
    public void onSetColor(int c) {
        numerator.setColor(c);
        denominator.setColor(c);
    }

    @Override
    public Node mul(Node n) {
        // Multiplies into the numerator instead of nesting: (a/b)·n becomes (n·a)/b, keeping the
        // fraction's sign.
        return new Fraction(n.mul(numerator), denominator, isNegative());
    }

    @Override
    public Node div(Node n) {
        // Dividing scales the denominator: (a/b)/n becomes a/(n·b), keeping the fraction's sign.
        return new Fraction(numerator, n.mul(denominator), isNegative());
    }

    @Override
    public void getVariables(List<String> vars) {
        numerator.getVariables(vars);
        denominator.getVariables(vars);
    }

    @Override
    public boolean contains(Class type) {
        return numerator.getClass() == type || numerator.contains(type) ||
                denominator.getClass() == type || denominator.contains(type);
    }

    @Override
    public double evaluate(Map<String, Double> variables) throws PseudoNodeException, UnknownVariableException {
        // This is double division, so a zero denominator gives an infinity or NaN rather than an
        // exception.
        return getSign() * numerator.evaluate(variables) / denominator.evaluate(variables);
    }

    @Override
    public String toLatex() throws PseudoNodeException {
        // For the negative 3 over 4 example this gives -\frac{3}{4}, because the parts'
        // parentheses are stripped.
        return getSignPrefix() + "\\frac{" + stripParentheses(numerator.toLatex()) + "}{" + stripParentheses(denominator.toLatex()) + "}";
    }

    @Override
    public String toCode() throws PseudoNodeException {
        // The sign goes outside the parentheses: the negative 3 over 4 example gives -(3.0 / 4.0).
        return getSignPrefix() + "(" + numerator.toCode() + " / " + denominator.toCode() + ")";
    }

    @Override
    public String toAPICode() {
        // Here the sign goes inside the parentheses instead, so the same example gives (-(3)/(4)).
        return "(" + getSignPrefix() + numerator.toAPICode() + "/" + denominator.toAPICode() + ")";
    }

    @Override
    public String toString() {
        return getSignPrefix() + "Fraction(" + numerator.toString() + ", " + denominator.toString() + ")";
    }
}
