/*
 * Front end for a formula given as text. fromString runs the text through the lexer and then the
 * parser, passing the fraction-folding and degree flags, which are both false by default, and
 * keeps the resulting tree together with the input string. The remaining methods forward to the
 * root node: evaluation hands a variable map down the tree, and each of the three renderings
 * strips parentheses that wrap the whole result.
 */
package nl.miverel.naturalmath.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.miverel.naturalmath.lex.Lexer;
import nl.miverel.naturalmath.lex.LexerException;
import nl.miverel.naturalmath.parse.Parser;
import nl.miverel.naturalmath.parse.ParserException;

public class Expression {
    private Node tree;
    private String inputString;

    public static Expression fromString(String expStr) throws LexerException, ParserException {
        return fromString(expStr, false, false);
    }

    public static Expression fromString(String expStr, boolean fractionFolding) throws LexerException, ParserException {
        return fromString(expStr, fractionFolding, false);
    }

    /**
     * fractionFolding and useDegrees are only handed to the Parser, so their effect is decided
     * there.
     */
    public static Expression fromString(String expStr, boolean fractionFolding, boolean useDegrees) throws LexerException, ParserException {
        return new Expression(
                new Parser(
                        new Lexer(expStr).readTokens(),
                        fractionFolding,
                        useDegrees
                ).parse(),
                expStr
        );
    }

    public Expression(Node tree, String inputString) {
        this.tree = tree;
        this.inputString = inputString;
    }

    public Node getTree() {
        return tree;
    }

    public String getInputString() {
        return inputString;
    }

    /**
     * Constant means that no Variable node occurs anywhere in the tree, as Node.isConstant checks.
     */
    public boolean isConstant() {
        return tree.isConstant();
    }

    /**
     * Only an Equality at the root counts; an Equality nested deeper does not make this an
     * equation.
     */
    public boolean isEquation() {
        return tree instanceof Equality;
    }

    /**
     * Builds a fresh list on each call and lets the nodes append names in tree order; this method
     * removes no repeats itself.
     */
    public List<String> getVariables() {
        List<String> vars = new ArrayList<String>();
        tree.getVariables(vars);

        return vars;
    }

    public double evaluate() throws PseudoNodeException, UnknownVariableException {
        // Evaluates with no variables bound.
        return evaluate(new HashMap<String, Double>());
    }

    public double evaluate(final double x) throws PseudoNodeException, UnknownVariableException {
        // The anonymous HashMap subclass binds only the name x, in its instance initializer.
        return evaluate(new HashMap<String, Double>() {{
            put("x", x);
        }});
    }

    public double evaluate(Map<String, Double> variables) throws PseudoNodeException, UnknownVariableException {
        return tree.evaluate(variables);
    }

    public String toLatex() throws PseudoNodeException {
        // The root's wrapping parentheses are stripped, so a lone Num 3 renders as 3 rather than
        // (3).
        return Node.stripParentheses(tree.toLatex());
    }

    public String toCode() throws PseudoNodeException {
        return Node.stripParentheses(tree.toCode());
    }

    public String toAPICode() {
        return Node.stripParentheses(tree.toAPICode());
    }

    @Override
    public String toString() {
        return tree.toString();
    }
}
