/*
 * The base of every expression tree node. It holds the sign, a colour and a parenthesis hint that
 * all subclasses share, and supplies default builders that wrap this node and an argument in a new
 * Sum, Product, Fraction or Power. Subclasses provide evaluation, variable collection, type search
 * and the three text renderings. stripParentheses is the shared helper they use to drop redundant
 * outer parentheses.
 */
package nl.miverel.naturalmath.expression;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class Node {
    public boolean parenthesisHint = false;
    public int color = 0;
    public boolean negative;

    public Node(boolean negative) {
        this.negative = negative;
    }

    /**
     * With no argument the node starts negative; Num's copy constructor passes through here and
     * then overwrites the sign.
     */
    public Node() {
        this(true);
    }

    public void addParenthesisHint() {
        parenthesisHint = true;
    }

    public boolean hasParenthesisHint() {
        return parenthesisHint;
    }

    public boolean isNegative() {
        return negative;
    }

    /**
     * Changes this node in place and returns it for chaining; Fraction relies on the in-place
     * change to move a numerator's sign onto itself.
     */
    public Node flipSign() {
        negative = !negative;
        return this;
    }

    public void setColor(int c) {
        color = c;
    }

    public int getColor() {
        return color;
    }

    public abstract void onSetColor(int c);

    public Node add(Node n) {
        return new Sum(this, n);
    }

    public Node sub(Node n) {
        // n goes in a negative product, so n itself keeps its sign.
        return new Sum(this, new Product(Collections.singletonList(n), true));
    }

    public Node mul(Node n) {
        return new Product(this, n);
    }

    public Node div(Node n) {
        return new Fraction(this, n);
    }

    public Node pow(Node n) {
        return new Power(this, n);
    }

    /**
     * Shorthand: x.pow(2) builds Power(x, Num 2), and a negative n yields a Num that carries the
     * sign.
     */
    public Node pow(double n) {
        return pow(new Num(n));
    }

    public abstract void getVariables(List<String> vars);

    /**
     * True when no Variable node appears anywhere below this node; contains matches exact classes
     * only.
     */
    public boolean isConstant() {
        return !contains(Variable.class);
    }

    public abstract boolean contains(Class type);
    public abstract double evaluate(Map<String, Double> variables) throws PseudoNodeException, UnknownVariableException;

    // Removes parentheses that enclose the whole string, repeatedly
    public static String stripParentheses(String code) {
        // Expects a non-empty string, because charAt(0) throws on empty input. The depth counter
        // returns the input unchanged as soon as the first parenthesis closes before the last
        // character, so (a)+(b) stays as it is, while ((a+b)) is cut to (a+b) and then, in the
        // loop, to a+b.
        if (code.charAt(0) == '(') {
            int lvl = 0;

            for (int i = 0; i < code.length(); i++) {
                if (code.charAt(i) == '(') ++lvl;
                else if (code.charAt(i) == ')') --lvl;

                if (lvl == 0 && i < code.length() - 1)
                    return code;
            }

            // Reached only when the opening parenthesis closes at the very last character.
            String res = code.substring(1, code.length() - 1);

            // Repeats until a pass no longer shortens the string.
            while (true) {
                String t = stripParentheses(res);

                if (t.length() == res.length())
                    break;

                res = t;
            }

            return res;
        }

        return code;
    }

    public abstract String toLatex() throws PseudoNodeException;
    public abstract String toCode() throws PseudoNodeException;
    public abstract String toAPICode();

    @Override
    public String toString() {
        return getSignPrefix() + "Node()";
    }

    /**
     * A minus sign for negative nodes and an empty string otherwise; getSign gives the matching
     * factor of −1 or 1 for evaluation.
     */
    public String getSignPrefix() {
        return negative ? "-" : "";
    }

    protected double getSign() {
        return negative ? -1 : 1;
    }
}
