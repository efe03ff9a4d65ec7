/*
 * Turns a flat token list into an expression tree by splitting it from the top down. parse first
 * preprocesses the tokens, which checks the parentheses and inserts implicit multiplications into
 * the list itself. It then picks the first matching shape in a fixed order: single token,
 * equation, factorial, entry, function call, wrapped group, sum, product, powers, fractions. Each
 * piece goes to a new Parser over that sub-range with the same two flags, so precedence follows
 * from the order of checks: + and - split first, then *, then ^ and /. The tree is cached in root,
 * and later parse calls return it without parsing again.
 */
package nl.miverel.naturalmath.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import nl.miverel.naturalmath.expression.Constant;
import nl.miverel.naturalmath.expression.Entry;
import nl.miverel.naturalmath.expression.Equality;
import nl.miverel.naturalmath.expression.Fraction;
import nl.miverel.naturalmath.expression.Function;
import nl.miverel.naturalmath.expression.Node;
import nl.miverel.naturalmath.expression.Num;
import nl.miverel.naturalmath.expression.Power;
import nl.miverel.naturalmath.expression.Product;
import nl.miverel.naturalmath.expression.Sum;
import nl.miverel.naturalmath.expression.Variable;
import nl.miverel.naturalmath.lex.EntryToken;
import nl.miverel.naturalmath.lex.EqualityToken;
import nl.miverel.naturalmath.lex.FactorialToken;
import nl.miverel.naturalmath.lex.IdentifierToken;
import nl.miverel.naturalmath.lex.NegationToken;
import nl.miverel.naturalmath.lex.NumberToken;
import nl.miverel.naturalmath.lex.OperatorToken;
import nl.miverel.naturalmath.lex.ParenthesisToken;
import nl.miverel.naturalmath.lex.Token;

public class Parser {
	
	/**
	 * preprocessTokens changes this list in place, so it must support add. The sub-ranges handed
	 * to child parsers may be subList views of it.
	 */
	private List<Token> input = null;
	/**
	 * Stays null until parse succeeds, and from then on is the cached result.
	 */
	private Node root;
	/**
	 * When set, a product whose last factor is a fraction is merged through Fraction.mul.
	 */
	private boolean fractionFolding;
	/**
	 * When set, sin, cos and tan arguments are scaled by pi/180, and the results of inverse
	 * functions by 180/pi.
	 */
	private boolean convertDegrees;
	
	public Parser(List<Token> input, boolean fractionFolding, boolean convertDegrees) {
		this.input = input;
		this.fractionFolding = fractionFolding;
		this.convertDegrees = convertDegrees;
	}
	
	public Node parse() throws ParserException {
		if(root == null) {
			// Runs before any shape test, so implicit * tokens already exist; for example 2x is
			// seen as 2*x and goes to parseProduct. A trailing EntryToken after a non-operator
			// wraps everything before it in an Entry.
			preprocessTokens();
			if(input.size() == 0) throw new ParserException("Empty expression!");
			// A single token is a number, constant, variable or entry.
			if(input.size() == 1)
				root = parseToken(input.get(0));
			else if(inputContains(new EqualityToken(0)))
				root = parseEquality();
			else if(input.size() == 2 && input.get(1) instanceof FactorialToken) {
				// Only the form <one token>! is supported, and the operand must parse to a
				// non-negative integer Num. So 5! works, while x! and 2.5! throw.
				Node param = new Parser(input.subList(0, 1), fractionFolding, convertDegrees).parse();
				if(!(param instanceof Num) || ((Num)param).isNegative() || !((Num)param).isInteger()) {
					throw new ParserException("Factorial only supports non-negative integers!");
				} else {
					root = new Function(Function.MathFunction.FACTORIAL, param);
				}
			}
			else if(input.size() == 2 && input.get(1) instanceof EntryToken)
				root = new Entry(false, new Parser(input.subList(0,1), fractionFolding, convertDegrees).parse());
			else if(input.get(input.size()-1) instanceof EntryToken && !(input.get(input.size()-2) instanceof OperatorToken))
				root = new Entry(false, new Parser(input.subList(0,input.size()-1), fractionFolding, convertDegrees).parse());
			else if(input.size() > 2 && input.get(0) instanceof IdentifierToken
					&& ((IdentifierToken)input.get(0)).getIdentifier().length() > 0
					&& input.get(1) instanceof ParenthesisToken
					&& input.get(input.size()-1) instanceof ParenthesisToken
					&& getClosingParenthesis(1) == input.size()-1) {
				// Reached when an identifier comes first, '(' is at index 1 and its match is the
				// last token. This holds for sin(x+1) but not for sin(x)+cos(x), whose first ')'
				// closes early.
				Function.MathFunction fn = Function.MathFunction.fromName(((IdentifierToken)input.get(0)).getIdentifier());
				Node param = new Parser(input.subList(2, input.size()-1), fractionFolding, convertDegrees).parse();
				// For example, with degrees on, sin(90) becomes sin(90*pi/180).
				if(convertDegrees && (fn == Function.MathFunction.SIN
						|| fn == Function.MathFunction.COS || fn == Function.MathFunction.TAN)) {
					param = param.mul(new Fraction(new Constant(Constant.MathConstant.PI), new Num(180.0)));
				}
				// The function takes the sign of its identifier token.
				root = new Function(fn, param, input.get(0).isNegative());
				if(convertDegrees && Function.MathFunction.isInverse(fn)) {
					root = root.mul(new Fraction(new Num(180.0), new Constant(Constant.MathConstant.PI)));
				}
			}
			else if(input.size() > 2 && (input.get(0) instanceof ParenthesisToken || input.get(0) instanceof NegationToken)
					&& input.get(input.size()-1) instanceof ParenthesisToken
					&& getClosingParenthesis(0) == input.size()-1) {
				// A NegationToken must be followed by '(' at index 1. getClosingParenthesis(0)
				// skips the token at 0 and matches from there, and the inner tokens are parsed
				// with their sign flipped.
				if(input.get(0) instanceof NegationToken) {
					root = new Parser(input.subList(2, input.size()-1), fractionFolding, convertDegrees).parse()
							.flipSign();
				} else {
					root = new Parser(input.subList(1, input.size()-1), fractionFolding, convertDegrees).parse();
				}
				
				root.addParenthesisHint();

			}
			else if(inputContains(new OperatorToken(0, OperatorToken.Operator.ADD))
					|| inputContains(new OperatorToken(0, OperatorToken.Operator.SUBTRACT)))
				root = parseSum();
			else if(inputContains(new OperatorToken(0, OperatorToken.Operator.MULTIPLY))) {
				// Only reached when no + or - exists at depth 0, so * binds tighter than + and -.
				root = parseProduct();
			} else if(canParsePowers()) {
				// Powers are tried first because canParseFractions also accepts ^. A mix such as
				// 2^3/4 goes to parseFractions, which splits only on /.
				root = parsePowers();
			} else if(canParseFractions()) {
				root = parseFractions();
			} else
				throw new ParserException("Unparsable expression!");
				
		}
		return root;
	}
	
	/**
	 * Only matches outside all parentheses count, so 2*(x+1) contains no top-level +.
	 */
	private boolean inputContains(Token tok) {
		boolean result = false;
		int nest = 0;
		for(Token t : input) {
			if(t.equals(tok) && nest == 0) {
				result = true;
				break;
			}
			if(t instanceof ParenthesisToken) {
				if(((ParenthesisToken)t).getParenthesis() == ParenthesisToken.Parenthesis.OPEN) {
					nest++;
				} else {
					nest--;
				}
			}
		}
		return result;
	}
	
	private void preprocessTokens() throws ParserException {
		
		// A ')' with no '(' open before it throws, and so does any '(' still open at the end.
		Stack<Integer> parStack = new Stack<Integer>();
		int i;
		for(i = 0; i < input.size(); i++) {
			if(input.get(i) instanceof ParenthesisToken) {
				ParenthesisToken par = (ParenthesisToken)input.get(i);
				if(par.getParenthesis() == ParenthesisToken.Parenthesis.OPEN) {
					parStack.push(i);
				} else {
					if(parStack.size() > 0) {
						parStack.pop();
					} else {
						throw new ParserException("Unmatched closing parenthesis!");
					}
				}
			}
		}
		if(parStack.size() > 0) {
			throw new ParserException("Unmatched opening parenthesis!");
		}
		
		// Insert implicit multiplications
		for(i = 0; i < input.size(); i++) {
			// input.size() is read again on each pass, so an inserted * is visited next and
			// matches no case. Function names are excluded from the x( rule, so sin(x) stays a
			// call.
			if(i < input.size()-1 && input.get(i) instanceof NumberToken
					&& input.get(i+1) instanceof IdentifierToken) {
				// 2x
				input.add(i+1, new OperatorToken(0, OperatorToken.Operator.MULTIPLY));
			} else if(i < input.size()-1 && (input.get(i) instanceof NumberToken
					|| (input.get(i) instanceof IdentifierToken
							&& !Function.MathFunction.is(((IdentifierToken)input.get(i)).getIdentifier())))
					&& input.get(i+1) instanceof ParenthesisToken
					&& ((ParenthesisToken)input.get(i+1)).getParenthesis() == ParenthesisToken.Parenthesis.OPEN) {
				// 2(...) or x(...)
				input.add(i+1, new OperatorToken(0, OperatorToken.Operator.MULTIPLY));
			} else if (i < input.size()-1 && input.get(i) instanceof ParenthesisToken && input.get(i+1) instanceof ParenthesisToken
					&& ((ParenthesisToken)input.get(i)).getParenthesis() == ParenthesisToken.Parenthesis.CLOSE
					&& ((ParenthesisToken)input.get(i+1)).getParenthesis() == ParenthesisToken.Parenthesis.OPEN) {
				// (...)(...)
				input.add(i+1, new OperatorToken(0, OperatorToken.Operator.MULTIPLY));
			} else if (i < input.size()-1 && input.get(i) instanceof ParenthesisToken
					&& input.get(i+1) instanceof IdentifierToken
					&& ((ParenthesisToken)input.get(i)).getParenthesis() == ParenthesisToken.Parenthesis.CLOSE) {
				// (...)x
				input.add(i+1, new OperatorToken(0, OperatorToken.Operator.MULTIPLY));
			}
		}
	}
	
	private Node parseToken(Token token) throws ParserException {
		Node result;
		if(token instanceof NumberToken) {
			// The token's value takes the token's sign, and its original text is kept as well.
			result = new Num(((NumberToken)token).getValue() * (token.isNegative() ? -1 : 1), ((NumberToken)token).getValueString());
		} else if(token instanceof IdentifierToken) {
			String identifier = ((IdentifierToken)token).getIdentifier();
			// A known constant name wins, so such an identifier never becomes a Variable.
			Constant.MathConstant constant = Constant.MathConstant.fromName(identifier);
			if(constant != null) {
				result = new Constant(constant, token.isNegative());
			} else {
				result = new Variable(identifier, token.isNegative());
			}
		} else if (token instanceof EntryToken) {
			// An EntryToken on its own yields an Entry with no content.
			result = new Entry(token.isNegative(), null);
		} else {
			throw new ParserException("Encountered stray token " + token + "!");
		}
		return result;
	}
	
	/**
	 * Scans from open, raising the depth on '(' and lowering it on ')', and returns the index
	 * where the depth comes back to 0. Tokens that are not parentheses are skipped, including one
	 * at open itself. It returns -1 when the depth never comes back. Example: for (a)(b) starting
	 * at 0 it returns 2.
	 */
	private int getClosingParenthesis(int open) {
		int nest = 0;
		for(int i = open; i < input.size(); i++) {
			if(input.get(i) instanceof ParenthesisToken) {
				if(((ParenthesisToken)input.get(i)).getParenthesis() == ParenthesisToken.Parenthesis.OPEN) {
					nest++;
				} else {
					nest--;
				}
				if(nest == 0) return i;
			}
		}
		return -1;
	}
	
	/**
	 * Splits on the equality token, and a second one throws. An empty side reaches a child parse
	 * and throws "Empty expression!".
	 */
	private Equality parseEquality() throws ParserException {
		List<Token> buffer = new ArrayList<Token>();
		Node left = null;
		for(Token t : input) {
			if(t instanceof EqualityToken) {
				if(left != null) {
					throw new ParserException("Encountered multiple equalities!");
				} else {
					left = new Parser(buffer, fractionFolding, convertDegrees).parse();
					buffer.clear();
				}
			} else {
				buffer.add(t);
			}
		}
		return new Equality(left, new Parser(buffer, fractionFolding, convertDegrees).parse());
	}
	
	/**
	 * Splits at + and - on depth 0. neg records whether the operator before the current piece was
	 * -, and that operand's sign is then flipped. Example: x-y+z gives x, -y, z. A leading + or -
	 * leaves an empty piece, whose parse throws.
	 */
	private Sum parseSum() throws ParserException {
		List<Node> operands = new ArrayList<Node>();
		List<Token> buffer = new ArrayList<Token>();
		boolean neg = false;
		int nest = 0;

		for(Token t : input) {
			
			if(t instanceof ParenthesisToken) {
				if(((ParenthesisToken)t).getParenthesis() == ParenthesisToken.Parenthesis.OPEN)
					nest++;
				else
					nest--;
			}
			
			if(t instanceof OperatorToken) {
				OperatorToken ot = (OperatorToken)t;
				if((ot.getOperator() == OperatorToken.Operator.ADD || ot.getOperator() == OperatorToken.Operator.SUBTRACT) && nest == 0) {
					if(neg) {
						operands.add(new Parser(buffer, fractionFolding, convertDegrees).parse().flipSign());
					} else {
						operands.add(new Parser(buffer, fractionFolding, convertDegrees).parse());
					}
					buffer.clear();
					if(ot.getOperator() == OperatorToken.Operator.SUBTRACT) neg = true; else neg = false;
				} else {
					buffer.add(t);
				}
			} else {
				buffer.add(t);
			}
		}
		
		// The last operand has no operator after it, so it is added here. An empty buffer means
		// the input ended with + or -, which throws.
		if(buffer.size() > 0) {
			operands.add(new Parser(buffer, fractionFolding, convertDegrees).parse());
			if(neg) operands.get(operands.size()-1).flipSign();
		} else {
			if(input.get(input.size()-1) instanceof OperatorToken) {
				throw new ParserException("Dangling operator encountered!");
			}
		}
		
		return new Sum(operands);
	}
	
	private Node parseProduct() throws ParserException {
		List<Node> operands = new ArrayList<Node>();
		List<Token> buffer = new ArrayList<Token>();
		int nest = 0;
		for(Token t : input) {
			
			if(t instanceof ParenthesisToken) {
				if(((ParenthesisToken)t).getParenthesis() == ParenthesisToken.Parenthesis.OPEN)
					nest++;
				else
					nest--;
			}
			
			if(t instanceof OperatorToken) {
				if(((OperatorToken)t).getOperator() == OperatorToken.Operator.MULTIPLY && nest == 0) {
					operands.add(new Parser(buffer, fractionFolding, convertDegrees).parse());
					buffer.clear();
				} else {
					buffer.add(t);
				}
			} else {
				buffer.add(t);
			}
		}
		if(buffer.size() > 0) {
			operands.add(new Parser(buffer, fractionFolding, convertDegrees).parse());
		} else {
			if(input.get(input.size()-1) instanceof OperatorToken) {
				throw new ParserException("Dangling operator encountered!");
			}
		}
		
		// Example 2*x/3: the operands are 2 and x/3. The trailing fraction is combined with
		// Product(2) through Fraction.mul instead of being kept as a factor.
		if(fractionFolding && operands.get(operands.size()-1) instanceof Fraction) {
			Fraction f = (Fraction)operands.get(operands.size()-1);
			operands.remove(operands.size()-1);
			return f.mul(new Product(operands));
		} else {
			return new Product(operands);
		}
	}
	
	/**
	 * True only when at least one operator sits at depth 0 and each of them is / or ^. Any other
	 * operator stops the scan with false.
	 */
	private boolean canParseFractions() {
		boolean op = false;
		int nest = 0;
		for(Token t : input) {
			if(t instanceof ParenthesisToken) {
				if(((ParenthesisToken)t).getParenthesis() == ParenthesisToken.Parenthesis.OPEN)
					nest++;
				else
					nest--;
			}
			if(t instanceof OperatorToken && nest == 0) {
				OperatorToken ot = ((OperatorToken)t);
				if(ot.getOperator() == OperatorToken.Operator.DIVIDE || ot.getOperator() == OperatorToken.Operator.POWER) {
					op = true;
				} else {
					op = false;
					break;
				}
			}
		}
		return op;
	}
	
	/**
	 * Folds / from left to right, so a/b/c gives (a/b)/c. ^ tokens stay inside the pieces, so a
	 * piece such as 2^3 is parsed as a power.
	 */
	private Fraction parseFractions() throws ParserException {
		Node num = null;
		List<Token> buffer = new ArrayList<Token>();
		int nest = 0;
		for(Token t : input) {
			if(t instanceof ParenthesisToken) {
				if(((ParenthesisToken)t).getParenthesis() == ParenthesisToken.Parenthesis.OPEN)
					nest++;
				else
					nest--;
			}
			if(t instanceof OperatorToken && ((OperatorToken)t).getOperator() == OperatorToken.Operator.DIVIDE && nest == 0) {
				if(num == null) {
					num = new Parser(buffer, fractionFolding, convertDegrees).parse();
				} else {
					num = new Fraction(num, new Parser(buffer, fractionFolding, convertDegrees).parse());
				}
				buffer.clear();
			} else {
				buffer.add(t);
			}
		}
		return new Fraction(num, new Parser(buffer, fractionFolding, convertDegrees).parse());
	}

	/**
	 * True only when there is at least one operator at depth 0 and each of them is ^.
	 */
	private boolean canParsePowers() {
		boolean op = false;
		int nest = 0;
		for(Token t : input) {
			if(t instanceof ParenthesisToken) {
				if(((ParenthesisToken)t).getParenthesis() == ParenthesisToken.Parenthesis.OPEN)
					nest++;
				else
					nest--;
			}
			if(t instanceof OperatorToken && nest == 0) {
				OperatorToken ot = ((OperatorToken)t);
				if(ot.getOperator() == OperatorToken.Operator.POWER) {
					op = true;
				} else {
					op = false;
					break;
				}
			}
		}
		return op;
	}
	
	private Power parsePowers() throws ParserException {
		Node exponent = null;
		List<Token> buffer = new ArrayList<Token>();
		int nest = 0;
		// Powers are right-associative, so walk the tokens from the end
		for(int i = input.size()-1; i >= 0; i--) {
			Token t = input.get(i);
			
			// Because the scan runs backwards, ')' opens a nesting level and '(' closes it.
			if(t instanceof ParenthesisToken) {
				if(((ParenthesisToken)t).getParenthesis() == ParenthesisToken.Parenthesis.CLOSE)
					nest++;
				else
					nest--;
			}
			if(t instanceof OperatorToken && nest == 0) {
				// The tokens were collected backwards, so the buffer is reversed to restore their
				// order before parsing.
				Collections.reverse(buffer);
				// The rightmost piece is the first exponent. Each piece to its left becomes the
				// base of the power built so far, so 2^3^2 gives 2^(3^2).
				if(exponent == null) {
					exponent = new Parser(buffer, fractionFolding, convertDegrees).parse();
				} else {
					Node base = new Parser(buffer, fractionFolding, convertDegrees).parse();
					// A negative base written without parentheses, as in -2^2, makes the whole
					// power negative, giving -(2^2), while (-2)^2 keeps the negative base. The
					// child parse runs first, so an empty piece throws before buffer.get(0) is
					// reached.
					if(base.isNegative() && !(buffer.get(0) instanceof ParenthesisToken)) {
						exponent = new Power(base.flipSign(), exponent, true);
					} else {
						exponent = new Power(base, exponent);
					}
				}
				buffer.clear();
			} else {
				buffer.add(t);
			}
		}
		Collections.reverse(buffer);
		// The leftmost piece is the outermost base.
		Node base = new Parser(buffer, fractionFolding, convertDegrees).parse();
		if(base.isNegative() && !(buffer.get(0) instanceof ParenthesisToken)) {
			return new Power(base.flipSign(), exponent, true);
		} else {
			return new Power(base, exponent);
		}
	}

}
