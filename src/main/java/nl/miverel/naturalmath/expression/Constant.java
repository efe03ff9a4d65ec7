/*
 * A leaf of the expression tree for a named mathematical constant, π or e, which carries only the
 * sign it inherits from Node. Each output method switches on the enum to produce a value or a
 * rendering, and the constant reports no variables and contains no other node.
 */
package nl.miverel.naturalmath.expression;

import java.util.List;
import java.util.Map;

public class Constant extends Node {
    private MathConstant constant;

    public Constant(MathConstant c) {
        this(c, false);
    }

    public Constant(MathConstant c, boolean negative) {
        super(negative);
        constant = c;
    }

    public String getName() {
        String s = null;

        switch (constant) {
            case PI: s = "π"; break;
            case E: s = "e"; break;
        }

        return s;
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
        // The sign is applied as a factor, so a negative PI evaluates to −Math.PI.
        switch (constant) {
            case PI: return getSign() * Math.PI;
            case E: return getSign() * Math.E;
        }

        // Reached only by an enum member that has no case above; the exception carries the
        // member's name.
        throw new UnknownVariableException(constant.toString());
    }

    @Override
    public String toLatex() throws PseudoNodeException {
        switch (constant) {
            case PI: return getSignPrefix() + "\\pi";
            case E: return getSignPrefix() + "e";
        }

        return null;
    }

    @Override
    public String toCode() throws PseudoNodeException {
        switch (constant) {
            // Writes the double literal itself, so a negative PI gives -3.141592653589793.
            case PI: return getSignPrefix() + Math.PI;
            case E: return getSignPrefix() + Math.E;
        }

        return null;
    }

    @Override
    public String toAPICode() {
        switch (constant) {
            // The API form names the constants pi and E, unlike the LaTeX form's \pi and e.
            case PI: return getSignPrefix() + "pi";
            case E: return getSignPrefix() + "E";
        }

        return null;
    }

    @Override
    public String toString() {
        return getSignPrefix() + "Constant(" + constant + ")";
    }

    public static enum MathConstant {
        PI,
        E;

        public static MathConstant fromName(String name) {
            // Exact, case-sensitive match on "pi" and "e"; any other string, such as "PI", yields
            // null.
            return name.equals("pi") ? PI :
                    name.equals("e") ? E : null;
        }
    }
}
