/*
 * Holds an equation as a left and a right subtree. Colour, variable collection and type search
 * visit the left side first and then the right, so variables from the left come first in the list.
 * It has no numeric value and no code form, so both throw; only the LaTeX form ("=") and the API
 * form ("==") exist, and each strips outer parentheses from both sides.
 */
package nl.miverel.naturalmath.expression;

import java.util.List;
import java.util.Map;

public class Equality extends Node {
    private Node left, right;

    public Equality(Node left, Node right) {
        // An equation as a whole carries no sign.
        super(false);
        this.left = left;
        this.right = right;
    }

    public Node getLeft() {
        return left;
    }

    public Node getRight() {
        return right;
    }

    @Override
    public void onSetColor(int c) {
        left.setColor(c);
        right.setColor(c);
    }

    @Override
    public void getVariables(List<String> vars) {
        left.getVariables(vars);
        right.getVariables(vars);
    }

    @Override
    public boolean contains(Class type) {
        // Each side's own exact class is checked before recursing into it, so a side that is
        // itself of the type counts.
        return left.getClass() == type || left.contains(type) ||
                right.getClass() == type || right.contains(type);
    }

    @Override
    public double evaluate(Map<String, Double> variables) throws PseudoNodeException, UnknownVariableException {
        throw new PseudoNodeException();
    }

    @Override
    public String toLatex() throws PseudoNodeException {
        // Example: Num 1 and Num 2 render as (1) and (2), which are stripped to give 1=2.
        return stripParentheses(left.toLatex()) + "=" + stripParentheses(right.toLatex());
    }

    @Override
    public String toCode() throws PseudoNodeException {
        throw new PseudoNodeException();
    }

    @Override
    public String toAPICode() {
        return stripParentheses(left.toAPICode()) + "==" + stripParentheses(right.toAPICode());
    }

    @Override
    public String toString() {
        return "Equality(" + left.toString() + ", " + right.toString() + ")";
    }
}
