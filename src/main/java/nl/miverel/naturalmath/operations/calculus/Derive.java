/*
 * Symbolically differentiates an expression tree with respect to x and records each step. The
 * public derive methods lead into the five-argument derive. It tests the node type in a fixed
 * order: equation, x-free, variable, sum, product, quotient, power, function. It derives each
 * sub-part through part() one nesting level deeper, then assembles the result with times, plus,
 * over and negate, which drop factors 1 and terms 0. Each call writes its rule and its result into
 * an OutputWriter block; with NullOutputWriter nothing is kept.
 */
package nl.miverel.naturalmath.operations.calculus;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

import nl.miverel.naturalmath.expression.Constant;
import nl.miverel.naturalmath.expression.Entry;
import nl.miverel.naturalmath.expression.Equality;
import nl.miverel.naturalmath.expression.Expression;
import nl.miverel.naturalmath.expression.Fraction;
import nl.miverel.naturalmath.expression.Function;
import nl.miverel.naturalmath.expression.Function.MathFunction;
import nl.miverel.naturalmath.expression.Node;
import nl.miverel.naturalmath.expression.Num;
import nl.miverel.naturalmath.expression.Power;
import nl.miverel.naturalmath.expression.Product;
import nl.miverel.naturalmath.expression.PseudoNodeException;
import nl.miverel.naturalmath.expression.Sum;
import nl.miverel.naturalmath.expression.Variable;
import nl.miverel.naturalmath.operations.NullOutputWriter;
import nl.miverel.naturalmath.operations.OutputWriter;

/**
 * handlePrefix calls toLowerCase() without a locale, and this annotation silences Android lint's
 * warning about that.
 */
@SuppressLint("DefaultLocale")
public class Derive {
	
	/**
	 * The derivative with respect to x; any other variable is a constant. An Entry has none.
	 */
	public static Expression derive(Expression exp) throws PseudoNodeException {
		// Steps go to the shared NullOutputWriter; block and prefix start null, so a block is
		// opened at level 0.
		return derive(exp, NullOutputWriter.getInstance(), null, null);
	}
	
	public static Expression derive(Expression exp, OutputWriter output) throws PseudoNodeException {
		return derive(exp, output, null, null);
	}

	private static Expression derive(Expression exp, OutputWriter output, Object block) throws PseudoNodeException {
		return derive(exp, output, block, null);
	}
	
	/**
	 * Puts the prefix before the rule and lower-cases the rule's first letter. For example,
	 * "Derive the left side: " and "The derivative of a constant is 0" give "Derive the left side:
	 * the derivative of a constant is 0". text must be non-empty when a prefix is given, and every
	 * rule built here is.
	 */
	private static String handlePrefix(String text, String prefix) {
		return (prefix != null ? prefix + text.substring(0,1).toLowerCase() + text.substring(1) : text);
	}
	
	/**
	 * -1 stands for the last part and 2 to 10 for those positions; 1 falls to the default "first".
	 */
	private static String prefixNumber(int n) {
		switch(n) {
		case -1: return "last";
		case  2: return "second";
		case  3: return "third";
		case  4: return "fourth";
		case  5: return "fifth";
		case  6: return "sixth";
		case  7: return "seventh";
		case  8: return "eigth";
		case  9: return "ninth";
		case 10: return "tenth";
		default: return "first";
		}
	}
	
	private static Expression derive(Expression exp, OutputWriter output, Object block, String prefix) throws PseudoNodeException {
		return derive(exp, output, block, prefix, 0);
	}
	
	/**
	 * Derives one node. Its steps go into block, or into a block of its own when block is null;
	 * each part that a rule derives gets a block of its own, one level deeper.
	 */
	private static Expression derive(Expression exp, OutputWriter output, Object block, String prefix, int level)
			throws PseudoNodeException {
		Node n = exp.getTree();
		// An Entry anywhere in the tree stops the whole derivation with PseudoNodeException.
		if (n instanceof Entry || n.contains(Entry.class))
			throw new PseudoNodeException();
		// Top-level calls and part() pass null, so every derived part gets a fresh block colored
		// for its depth. The block is requested before the sub-parts are derived, while this
		// node's explanation and result are written after theirs.
		if (block == null)
			block = output.addBlock(output.getColor(level));
		
		Node res;
		String rule;
		if (n instanceof Equality) {
			rule = "Derive both sides of the equation";
			Equality eq = (Equality) n;
			res = new Equality(part(eq.getLeft(), output, "Derive the left side: ", level),
					part(eq.getRight(), output, "Derive the right side: ", level));
		} else if (!dependsOnX(n)) {
			// The x-free test comes before any structural rule. So a whole subtree without x, such
			// as 2*y or sin(3), becomes 0 without its parts being derived, and outerDerivative is
			// never reached for such a function.
			rule = n instanceof Variable ? ((Variable) n).getName() + " does not depend on x, so its derivative is 0"
					: "The derivative of a constant is 0";
			res = new Num(0);
		} else if (n instanceof Variable) {
			// A Variable that gets here depends on x, so it is x itself. The text shows the sign,
			// while the result stays 1 and is negated below like any negative node.
			rule = "The derivative of x is " + (n.isNegative() ? "-1" : "1");
			res = new Num(1);
		} else if (n instanceof Sum) {
			rule = "Apply the sum rule: derive each term";
			List<Node> terms = ((Sum) n).getOperands();
			List<Node> derived = new ArrayList<Node>();
			for (int i = 0; i < terms.size(); i++)
				derived.add(part(terms.get(i), output, "Derive the " + ordinal(i, terms.size()) + " term: ", level));
			res = plus(derived);
		} else if (n instanceof Product) {
			rule = "Apply the product rule: (f*g)' = f'*g + f*g'";
			List<Node> factors = ((Product) n).getOperands();
			List<Node> terms = new ArrayList<Node>();
			// Each term copies all the factors and swaps factor i for its derivative. Example 3*x:
			// term 0 is 0*x, which times turns into 0; term 1 is 3*1, which becomes 3; plus drops
			// the 0 and returns 3.
			for (int i = 0; i < factors.size(); i++) {
				List<Node> term = new ArrayList<Node>(factors);
				term.set(i, part(factors.get(i), output, "Derive the " + ordinal(i, factors.size()) + " factor: ", level));
				terms.add(times(term));
			}
			res = plus(terms);
		} else if (n instanceof Fraction) {
			rule = "Apply the quotient rule: (f/g)' = (f'*g - f*g')/g^2";
			Node f = ((Fraction) n).getNumerator(), g = ((Fraction) n).getDenominator();
			Node df = part(f, output, "Derive the numerator: ", level);
			Node dg = part(g, output, "Derive the denominator: ", level);
			// Built as (df*g + (-(f*dg)))/g^2. negate wraps f*dg in a -1 factor, and over keeps a
			// negative numerator's sign in place.
			res = over(plus(list(times(list(df, g)), negate(times(list(f, dg))))), new Power(g, new Num(2)));
		} else if (n instanceof Power) {
			Node base = ((Power) n).getBase(), exponent = ((Power) n).getExponent();
			if (!dependsOnX(exponent)) {
				rule = "Apply the power rule: (u^n)' = n*u^(n-1)*u'";
				// A numeric exponent is lowered directly, for example 3 to 2; any other x-free
				// exponent becomes n + (-1).
				Node lower = exponent instanceof Num ? new Num(value((Num) exponent) - 1)
						: new Sum(exponent, new Num(-1));
				// Example x^2: lower is 1, so the base stands alone, and times(2, x, 1) drops the
				// 1, giving 2*x.
				res = times(list(exponent, isOne(lower) ? base : new Power(base, lower),
						part(base, output, "Derive the base: ", level)));
			} else if (!dependsOnX(base)) {
				rule = "Apply the exponential rule: (a^u)' = a^u*ln(a)*u'";
				// The natural base e needs no ln factor; a negative e does not count. Example
				// e^(2x): e^(2x)*1*2 becomes e^(2x)*2.
				boolean e = base instanceof Constant && "e".equals(((Constant) base).getName()) && !base.isNegative();
				res = times(list(new Power(base, exponent), e ? new Num(1) : new Function(MathFunction.LN, base),
						part(exponent, output, "Derive the exponent: ", level)));
			} else {
				rule = "Apply the general power rule: (u^v)' = u^v*(v'*ln(u) + v*u'/u)";
				Node du = part(base, output, "Derive the base: ", level);
				// Both base and exponent depend on x here, so both are derived, each in its own
				// block.
				Node dv = part(exponent, output, "Derive the exponent: ", level);
				res = times(list(new Power(base, exponent), plus(list(times(list(dv, new Function(MathFunction.LN, base))),
						over(times(list(exponent, du)), base)))));
			}
		} else if (n instanceof Function) {
			MathFunction f = ((Function) n).getFunction();
			Node u = ((Function) n).getParameter();
			// The outer derivative is built twice: once on the real argument for the result, and
			// once on a plain u for the rule text.
			Node outer = outerDerivative(f, u);
			rule = "Apply the chain rule: the derivative of " + ((Function) n).getName() + "(u) is "
					+ Node.stripParentheses(outerDerivative(f, new Variable("u")).toAPICode()) + " times u'";
			res = times(list(outer, part(u, output, "Derive the inner function: ", level)));
		} else {
			// Reached for any other node type that depends on x.
			throw new PseudoNodeException();
		}
		
		// Each node's own sign stays
		if (n.isNegative())
			res = negate(res);
		
		// The Expression pairs the node with its API code text, with the outer parentheses
		// stripped.
		Expression result = new Expression(res, Node.stripParentheses(res.toAPICode()));
		output.addExplanation(handlePrefix(rule, prefix), block);
		output.addExpression(result, block);
		return result;
	}
	
	/** Derives one part of a node in a block of its own. */
	private static Node part(Node n, OutputWriter output, String prefix, int level) throws PseudoNodeException {
		// Wraps the sub-node as an Expression so that the full derive runs on it, one level deeper
		// with a null block and with its own explanation prefix.
		return derive(new Expression(n, Node.stripParentheses(n.toAPICode())), output, null, prefix, level + 1).getTree();
	}
	
	/** The derivative of f(u) with respect to u. */
	private static Node outerDerivative(MathFunction f, Node u) {
		// A trailing true gives the node a negative sign, so COS yields -sin(u) and ACOS yields
		// -1/sqrt(1-u^2). A function type without a case throws IllegalArgumentException.
		switch (f) {
			case SIN: return new Function(MathFunction.COS, u);
			case COS: return new Function(MathFunction.SIN, u, true);
			case TAN: return new Fraction(new Num(1), new Power(new Function(MathFunction.COS, u), new Num(2)));
			case ASIN: return new Fraction(new Num(1), new Function(MathFunction.SQRT, oneMinusSquare(u)));
			case ACOS: return new Fraction(new Num(1), new Function(MathFunction.SQRT, oneMinusSquare(u)), true);
			case ATAN: return new Fraction(new Num(1), new Sum(new Num(1), new Power(u, new Num(2))));
			case LOG: return new Fraction(new Num(1), new Product(u, new Function(MathFunction.LN, new Num(10))));
			case LN: return new Fraction(new Num(1), u);
			case SQRT: return new Fraction(new Num(1), new Product(new Num(2), new Function(MathFunction.SQRT, u)));
			case CBRT: return new Fraction(new Num(1),
					new Product(new Num(3), new Power(new Function(MathFunction.CBRT, u), new Num(2))));
			default: throw new IllegalArgumentException("No derivative of " + f);
		}
	}
	
	private static Node oneMinusSquare(Node u) {
		// The Power carries the negative flag, so the sum reads 1 - u^2.
		return new Sum(new Num(1), new Power(u, new Num(2), true));
	}
	
	private static boolean dependsOnX(Node n) {
		List<String> vars = new ArrayList<String>();
		// Collects every variable name in the subtree; only the name "x" counts as dependence.
		n.getVariables(vars);
		return vars.contains("x");
	}
	
	/** "first" ... "last" for part i (from 0) of count parts. */
	private static String ordinal(int i, int count) {
		// Of three parts, i = 0, 1 and 2 give first, second and last; a single part (count 1) is
		// first, not last.
		return prefixNumber(i == count - 1 && count > 1 ? -1 : i + 1);
	}
	
	private static List<Node> list(Node... nodes) {
		List<Node> res = new ArrayList<Node>();
		for (Node n : nodes)
			res.add(n);
		return res;
	}
	
	private static boolean isNum(Node n, double value) {
		// getNumber is compared with the magnitude and isNegative with the sign. So isNum(n, -1)
		// needs magnitude 1 together with the negative flag.
		return n instanceof Num && ((Num) n).getNumber() == Math.abs(value) && n.isNegative() == (value < 0);
	}
	
	private static boolean isOne(Node n) {
		return isNum(n, 1);
	}
	
	/** The product of the factors, leaving out factors 1; 0 when a factor is 0. */
	private static Node times(List<Node> factors) {
		List<Node> kept = new ArrayList<Node>();
		for (Node f : factors) {
			// A zero factor ends the scan, so the whole product is 0.
			if (isNum(f, 0))
				return new Num(0);
			if (!isOne(f))
				kept.add(f);
		}
		// An empty product, where every factor was 1, is 1; a single remaining factor is returned
		// alone rather than wrapped.
		return kept.size() == 0 ? new Num(1) : kept.size() == 1 ? kept.get(0) : new Product(kept);
	}
	
	/** The sum of the terms, leaving out terms 0. */
	private static Node plus(List<Node> terms) {
		List<Node> kept = new ArrayList<Node>();
		for (Node t : terms)
			if (!isNum(t, 0))
				kept.add(t);
		// Likewise, no remaining terms give 0, and a single term is returned alone.
		return kept.size() == 0 ? new Num(0) : kept.size() == 1 ? kept.get(0) : new Sum(kept);
	}
	
	private static double value(Num n) {
		return n.isNegative() ? -n.getNumber() : n.getNumber();
	}
	
	/** -n, without changing a node that the input holds. */
	private static Node negate(Node n) {
		if (n instanceof Num)
			return isNum(n, 0) ? n : new Num(-value((Num) n));
		return new Product(list(new Num(-1), n));
	}
	
	/**
	 * num/den. A Fraction takes a negative numerator's sign over, so a numerator that the input
	 * may hold is wrapped first.
	 */
	private static Node over(Node num, Node den) {
		// Wrapping the numerator in a one-factor Product keeps its minus inside the numerator.
		return new Fraction(num.isNegative() ? new Product(list(num)) : num, den);
	}
	
}
