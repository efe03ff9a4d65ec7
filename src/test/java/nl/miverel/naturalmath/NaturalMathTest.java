/*
 * Tests the expression library directly, with no Android involved. Derivatives are checked
 * numerically against a central difference quotient, and the derivation steps are recorded through
 * an OutputWriter. Lexer and parser errors are matched to their exact exception class. Further
 * tests cover minus signs, Node arithmetic, missing variables, LaTeX and API code output, and
 * degree mode.
 */
package nl.miverel.naturalmath;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import nl.miverel.naturalmath.expression.Equality;
import nl.miverel.naturalmath.expression.Expression;
import nl.miverel.naturalmath.expression.Node;
import nl.miverel.naturalmath.expression.Num;
import nl.miverel.naturalmath.expression.PseudoNodeException;
import nl.miverel.naturalmath.expression.UnknownVariableException;
import nl.miverel.naturalmath.expression.Variable;
import nl.miverel.naturalmath.lex.LexerException;
import nl.miverel.naturalmath.operations.OutputWriter;
import nl.miverel.naturalmath.operations.calculus.Derive;
import nl.miverel.naturalmath.parse.ParserException;

public class NaturalMathTest {

	/**
	 * y is fixed at 1.7 so that expressions with y as a second variable can be evaluated. Since y
	 * never varies, the derivative is compared in x only.
	 */
	private static java.util.Map<String, Double> at(double x) {
		java.util.Map<String, Double> values = new java.util.HashMap<String, Double>();
		values.put("x", x);
		values.put("y", 1.7);
		return values;
	}

	/** The derivative's value against a difference quotient of the input, at a few points. */
	private static void assertDerivative(String input) throws Exception {
		Expression exp = Expression.fromString(input);
		Expression derivative = Derive.derive(exp);
		// Central difference with h = 1e-6. The points all lie in (0, 1), where ln, log, sqrt,
		// asin and acos are defined and the denominators x-3 and 2-x are not zero. The tolerance
		// is relative above magnitude 1: an expected slope of 250 allows 0.0025, while any slope
		// below 1 allows 1e-5.
		double h = 1e-6;
		for (double x : new double[] {0.3, 0.55, 0.9}) {
			double expected = (exp.evaluate(at(x + h)) - exp.evaluate(at(x - h))) / (2 * h);
			assertEquals(input + " at " + x + " gave " + derivative.getInputString(), expected,
					derivative.evaluate(at(x)), 1e-5 * Math.max(1, Math.abs(expected)));
		}
	}

	@Test
	public void derivativesOfEachRule() throws Exception {
		String[] inputs = {"3x^2*sin(x)+x*ln(x)*2", "(x^2+1)/(x-3)", "x^3", "2^x", "x^x", "sin(x^2)", "ln(x)",
				"log(x)", "sqrt(x)", "cbrt(x)", "5x-x^2", "-(x^2)*3", "cos(x)+tan(x)-asin(x)", "acos(x)*atan(x)",
				"e^(2x)", "y*x+y^2", "-x/(2-x)"};
		for (String input : inputs)
			assertDerivative(input);

		// For an equation both sides are derived in x, so y, a separate variable, gives 0 and x^2
		// gives 2*x. Brackets are stripped so that only the terms are compared.
		Expression equation = Derive.derive(Expression.fromString("y=x^2"));
		assertTrue(equation.isEquation());
		assertEquals("0==2*x", equation.getInputString().replace("(", "").replace(")", ""));
	}

	@Test
	public void stepsNameTheRules() throws Exception {
		final List<String> explanations = new ArrayList<String>();
		final List<String> expressions = new ArrayList<String>();
		// The writer only records what the derivation writes. Blocks are new objects and a level
		// is used as its own color, since only the text is checked.
		Expression derivative = Derive.derive(Expression.fromString("x*sin(x)"), new OutputWriter() {
			public void addExplanation(String explanation, Object block) { explanations.add(explanation); }
			public void addExpression(Expression expression, Object block) { expressions.add(expression.getInputString()); }
			public Object addBlock(int color) { return new Object(); }
			public int getColor(int level) { return level; }
		});
		// The product rule is named last, after the steps for each factor, and the chain rule step
		// for sin(x) comes just before it. The last expression written must be the derivative that
		// is returned.
		assertTrue(explanations.get(explanations.size() - 1).contains("product rule"));
		assertTrue(explanations.contains("Derive the first factor: the derivative of x is 1"));
		assertTrue(explanations.get(explanations.size() - 2).startsWith("Derive the last factor: apply the chain rule"));
		assertEquals(derivative.getInputString(), expressions.get(expressions.size() - 1));

		try {
			// x+# is read without error, but deriving the # entry throws PseudoNodeException.
			Derive.derive(Expression.fromString("x+#"));
			fail("an entry has no derivative");
		} catch (PseudoNodeException e) {
		}
	}

	private static void assertUnreadable(String input, Class<? extends Exception> error) {
		// fail() throws an AssertionError, which is an Error and not an Exception, so it escapes
		// this catch. The class is compared exactly, so a subclass of the expected exception fails
		// too.
		try {
			Expression.fromString(input);
			fail(input + " was read");
		} catch (Exception e) {
			assertEquals(input, error, e.getClass());
		}
	}

	@Test
	public void lexerAndParserErrors() {
		// The lexer stops a leading plus and a number with two points. The parser stops unbalanced
		// brackets, a second =, a factorial of a decimal and a missing operand.
		assertUnreadable("+x", LexerException.class);
		assertUnreadable("1.2.3", LexerException.class);
		assertUnreadable("(x+1", ParserException.class);
		assertUnreadable("x+1)", ParserException.class);
		assertUnreadable("x=1=2", ParserException.class);
		assertUnreadable("2.5!", ParserException.class);
		assertUnreadable("x+", ParserException.class);
	}

	@Test
	public void minusSigns() throws Exception {
		// A minus is read as negation right after = or after a bracket and a space, so y=-x at x =
		// 3 gives -3 on the right side.
		assertEquals(-3, ((Equality) Expression.fromString("y=-x").getTree()).getRight().evaluate(at(3)), 0);
		assertEquals(-6, Expression.fromString("2*( -x)").evaluate(3), 0);
		// A space between a minus and its operand, or a minus with no operand at all, is a lexer
		// error.
		assertUnreadable("- x", LexerException.class);
		assertUnreadable("2*-", LexerException.class);
	}

	@Test
	public void arithmeticKeepsEachSign() throws Exception {
		// 3*-x/2 at x = 2 is 3*(-2)/2 = -3.
		assertEquals(-3, Expression.fromString("3*-x/2", true).evaluate(2), 1e-12);
		assertEquals(-1.0 / 6, Expression.fromString("-1/2").getTree().div(new Num(3)).evaluate(at(0)), 1e-12);

		Node x = new Variable("x", false);
		// Checks that sub leaves x itself unchanged: x - x is 0, and x still evaluates to 3
		// afterwards.
		assertEquals(0, x.sub(x).evaluate(at(3)), 0);
		assertEquals(3, x.evaluate(at(3)), 0);
		Node negatedSum = Expression.fromString("-(x+1)").getTree();
		// At x = 3 the negated sum is -4, so adding 2 gives -2 and subtracting 2 gives -6. The
		// second result shows that add did not change negatedSum.
		assertEquals(-2, negatedSum.add(new Num(2)).evaluate(at(3)), 0);
		assertEquals(-6, negatedSum.sub(new Num(2)).evaluate(at(3)), 0);
	}

	@Test
	public void evaluatingNeedsEveryVariable() throws Exception {
		// evaluate with one number supplies x only: 2*3 + 1 = 7, while x+y lacks a value for y.
		assertEquals(7, Expression.fromString("2x+1").evaluate(3), 0);
		try {
			Expression.fromString("x+y").evaluate(3);
			fail();
		} catch (UnknownVariableException e) {
		}
	}

	@Test
	public void latexAndApiCode() throws Exception {
		assertEquals("{x}^{2}", Expression.fromString("x^2").toLatex());
		assertEquals("\\frac{1}{2}", Expression.fromString("1/2").toLatex());
		assertEquals("\\sin^{-1}(x)+\\sqrt{x}", Expression.fromString("asin(x)+sqrt(x)").toLatex());
		assertEquals("x-2 x", Expression.fromString("x-2x").toLatex());
		// API code writes an equation with ==, log as ln(x)/ln(10), e as E and 3! as factorial(3).
		// LaTeX keeps 3! as written.
		assertEquals("(x)^(2)==ln(x)/ln(10)", Expression.fromString("x^2=log(x)").toAPICode());
		assertEquals("E*pi*theta+factorial(3)", Expression.fromString("e*pi*theta+3!").toAPICode());
		assertEquals("x+3!", Expression.fromString("x+3!").toLatex());
	}

	@Test
	public void degrees() throws Exception {
		// With the third argument true, angles are in degrees both ways: sin(90) = 1, asin(1) = 90
		// and sin(-30) = -0.5. Without it, angles are in radians.
		assertEquals(1, Expression.fromString("sin(90)", false, true).evaluate(), 1e-12);
		assertEquals(90, Expression.fromString("asin(1)", false, true).evaluate(), 1e-12);
		assertEquals(-0.5, Expression.fromString("sin(-90/3)", false, true).evaluate(), 1e-12);
		assertEquals(Math.sin(90), Expression.fromString("sin(90)").evaluate(), 1e-12);
	}
}
