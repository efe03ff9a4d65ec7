/*
 * Applies one function from a fixed set to a single parameter subtree. The MathFunction enum maps
 * lowercase names to members, and each output method branches on the member. evaluate calls the
 * matching java.lang.Math routine, whose trigonometric functions take radians, and multiplies the
 * result by the node's sign. toLatex, toCode and toAPICode each give special forms for a few
 * members and otherwise fall back to the lowercased enum name applied to the parameter with its
 * outer parentheses stripped. Colour, variable collection and type search all go to the parameter.
 */
package nl.miverel.naturalmath.expression;

import android.annotation.SuppressLint;

import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class Function extends Node {
    private MathFunction function;
    private Node parameter;

    public Function(MathFunction f, Node p) {
        this(f, p, false);
    }

    public Function(MathFunction f, Node p, boolean negative) {
        super(negative);
        function = f;
        parameter = p;
    }

    public MathFunction getFunction() {
        return function;
    }

    @SuppressLint("DefaultLocale")
    public String getName() {
        // The lowercased member name is exactly the string that fromName accepts for that member,
        // so SIN gives "sin".
        return function.toString().toLowerCase();
    }

    public Node getParameter() {
        return parameter;
    }

    @Override
    public void onSetColor(int c) {
        parameter.setColor(c);
    }

    @Override
    public void getVariables(List<String> vars) {
        parameter.getVariables(vars);
    }

    @Override
    public boolean contains(Class type) {
        return parameter.getClass() == type || parameter.contains(type);
    }

    /**
     * Multiplies n·(n−1)·…·2 as a double, so n = 5 gives 5·4·3·2 = 120. For 0, 1 or any negative n
     * the loop never runs and the result is 1, and any n above 170 overflows to Infinity.
     */
    private double factorial(int n) throws UnknownVariableException {
        double s = 1;

        for (int i = n; i > 1; --i)
            s *= i;

        return s;
    }

    @Override
    public double evaluate(Map<String, Double> variables) throws PseudoNodeException, UnknownVariableException {
        switch (function) {
            case SIN: return getSign() * Math.sin(parameter.evaluate(variables));
            case COS: return getSign() * Math.cos(parameter.evaluate(variables));
            case TAN: return getSign() * Math.tan(parameter.evaluate(variables));
            case ASIN: return getSign() * Math.asin(parameter.evaluate(variables));
            case ACOS: return getSign() * Math.acos(parameter.evaluate(variables));
            case ATAN: return getSign() * Math.atan(parameter.evaluate(variables));
            // LOG is base 10 and LN is the natural logarithm.
            case LOG: return getSign() * Math.log10(parameter.evaluate(variables));
            case LN: return getSign() * Math.log(parameter.evaluate(variables));
            case SQRT: return getSign() * Math.sqrt(parameter.evaluate(variables));
            case CBRT: return getSign() * Math.cbrt(parameter.evaluate(variables));
            // The parameter's value is cast to int, which truncates toward zero, so 4.9 gives 4! =
            // 24.
            case FACTORIAL: return getSign() * factorial((int)parameter.evaluate(variables));
        }

        // Reached only by a member that has no case above, and each of the current eleven members
        // has one.
        throw new UnknownVariableException(function.toString().toLowerCase());
    }

    @Override
    public String toLatex() throws PseudoNodeException {
        // Every branch wraps its output in parentheses with the sign inside, so a negative SQRT of
        // Num 2 gives (-\sqrt{2}), leaving callers to strip them.
        String func = function.toString().toLowerCase();

        // LOG renders as \log_{10}, the roots use \sqrt and FACTORIAL is n!. Inverses become the
        // base function to the power −1: substring(1) drops the leading "a", so ASIN gives
        // \sin^{-1}(x). Everything else renders as a backslash plus the lowercased name.
        return function == MathFunction.FACTORIAL ? "(" + getSignPrefix() + stripParentheses(parameter.toLatex()) + "!)" :
               function == MathFunction.LOG ? "(" + getSignPrefix() + "\\log_{10}(" + stripParentheses(parameter.toLatex()) + "))" :
               function == MathFunction.SQRT ? "(" + getSignPrefix() + "\\sqrt{" + stripParentheses(parameter.toLatex()) + "})" :
               function == MathFunction.CBRT ? "(" + getSignPrefix() + "\\sqrt[3]{" + stripParentheses(parameter.toLatex()) + "})" :
               MathFunction.isInverse(function) ? "(" + getSignPrefix() + "\\" + func.substring(1) + "^{-1}(" + stripParentheses(parameter.toLatex()) + "))" :
               "(" + getSignPrefix() + "\\" + func + "(" + stripParentheses(parameter.toLatex()) + "))";
    }

    @Override
    public String toCode() throws PseudoNodeException {
        String func = function.toString().toLowerCase();

        // LN is written as log, the same name that the LOG branch uses as the natural log in its
        // change of base. Example: LOG of Num 100 gives (log(100.0) / log(10.0)), and CBRT of Num
        // 8 gives (pow(8.0, 1.0 / 3.0)).
        if (function == MathFunction.LN)
            func = "log";

        return function == MathFunction.LOG ? "(" + getSignPrefix() + func + "(" + stripParentheses(parameter.toCode()) + ") / log(10.0))" :
               function == MathFunction.CBRT ? "(" + getSignPrefix() + "pow(" + stripParentheses(parameter.toCode()) + ", 1.0 / 3.0))" :
               "(" + getSignPrefix() + func + "(" + stripParentheses(parameter.toCode()) + "))";
    }

    @Override
    public String toAPICode() {
        String func = function.toString().toLowerCase();

        // LOG is built from ln by a change of base, while LN itself stays ln. CBRT uses the
        // unstripped parameter under a 1/3 power, so Num 8 gives ((8)^(1/3)).
        return function == MathFunction.LOG ?"(" + getSignPrefix() + "ln(" + stripParentheses(parameter.toAPICode()) + ")/ln(10))" :
               function == MathFunction.CBRT ? "(" + getSignPrefix() + parameter.toAPICode() + "^(1/3))" :
               "(" + getSignPrefix() + func + "(" + stripParentheses(parameter.toAPICode()) + "))";
    }

    @Override
    public String toString() {
        return getSignPrefix() + "Function[" + function.toString().toLowerCase() + "](" + parameter.toString() + ")";
    }

    public static enum MathFunction {
        SIN,
        COS,
        TAN,
        ASIN,
        ACOS,
        ATAN,
        LOG,
        LN,
        SQRT,
        CBRT,
        FACTORIAL;

        /**
         * Exact, case-sensitive match on the lowercase names; any other string gives null, which
         * is() turns into false.
         */
        public static MathFunction fromName(String name) {
            return name.equals("sin") ? SIN :
                    name.equals("cos") ? COS :
                    name.equals("tan") ? TAN :
                    name.equals("asin") ? ASIN :
                    name.equals("acos") ? ACOS :
                    name.equals("atan") ? ATAN :
                    name.equals("log") ? LOG :
                    name.equals("ln") ? LN :
                    name.equals("sqrt") ? SQRT :
                    name.equals("cbrt") ? CBRT :
                    name.equals("factorial") ? FACTORIAL :
                    null;
        }

        public static boolean is(String name) {
            return fromName(name) != null;
        }

        /**
         * Only the three arc functions count, and toLatex relies on their names starting with the
         * a that it drops.
         */
        public static boolean isInverse(MathFunction f) {
            return f == ASIN || f == ACOS || f == ATAN;
        }
    }
}
