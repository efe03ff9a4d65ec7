/*
 * A placeholder node that wraps at most one child. Variable collection and type searches pass
 * through to the child, but the node has no value and no LaTeX or code form: those methods throw
 * PseudoNodeException. Its API form is the literal "...".
 */
package nl.miverel.naturalmath.expression;

import java.util.List;
import java.util.Map;

public class Entry extends Node {
    private Node child;

    public Entry(boolean negative, Node child) {
        super(negative);
        this.child = child;
    }

    public Node getChild() {
        return child;
    }

    @Override
    public void onSetColor(int c) {

    }

    @Override
    public void getVariables(List<String> vars) {
        child.getVariables(vars);
    }

    @Override
    public boolean contains(Class type) {
        // A null child contains nothing. Only the child's exact class matches, not a subclass, and
        // the search then recurses into the child.
        return child != null && (child.getClass() == type || child.contains(type));
    }

    @Override
    public double evaluate(Map<String, Double> variables) throws PseudoNodeException, UnknownVariableException {
        // As a pseudo node, evaluation and both the LaTeX and code renderings throw instead of
        // producing output.
        throw new PseudoNodeException();
    }

    @Override
    public String toLatex() throws PseudoNodeException {
        throw new PseudoNodeException();
    }

    @Override
    public String toCode() throws PseudoNodeException {
        throw new PseudoNodeException();
    }

    @Override
    public String toAPICode() {
        return "...";
    }

    @Override
    public String toString() {
        return "Entry(" + (child == null ? "" : child.toString()) + ")";
    }
}
