/*
 * Turns an input string into a list of tokens in one left-to-right pass, with pos and cur always
 * on the current character. readToken picks the token kind from that character and decides whether
 * a hyphen is a sign or subtraction by looking at the last stored token. Spacing yields no token,
 * so it never affects that look-back.
 */
package nl.miverel.naturalmath.lex;

import java.util.ArrayList;
import java.util.List;

public class Lexer {
	private List<Token> tokens = new ArrayList<Token>();
	
	private String input = null;
	
	private int pos;
	private char cur;
	
	public Lexer(String input) {
		// Folding "==" into "=" lets both spellings produce one EqualityToken.
		this.input = input.replace("==", "=");
		this.pos = 0;
		this.cur = getSafe(0);
	}

	/**
	 * getSafe returns the NUL character past the end, which ends reading; a NUL inside the input
	 * stops it in the same way.
	 */
	public boolean isTokenAvailable() { return cur != '\0'; }
	public Token getLastToken() { return tokens.size() == 0 ? null : tokens.get(tokens.size() - 1); }
	
	public List<Token> readTokens() throws LexerException {	
		while (isTokenAvailable()) {
			Token t = readToken();
			if (t != null)
				tokens.add(t);
		}
		// Tokens accumulate in the field, so a second call adds nothing and returns the same list.
		return tokens;
	}
	
	private Token readToken() throws LexerException {
		Token token = null;
		
		if (isTokenAvailable()) {
			if (isDigit(cur)) { // Number token
				token = readNumber();
			} else if (isOperator(cur)) { // Operator token
				// A hyphen at the start, after '(', '=' or another operator is read as a sign,
				// not subtraction. Any other operator in that place is an error.
				if (isOpening(getLastToken()) || getLastToken() instanceof EqualityToken || getLastToken() instanceof OperatorToken || getLastToken() == null) { // Check for leading/double operator (probably negative)
					if (cur == '-') {
						next();
						
						// "-3" becomes a negative number, "-(" a NegationToken, "-x" a negative
						// identifier and "-#" a nameless one before the entry. The '(' is not
						// consumed and is lexed next as its own token.
						if (isDigit(cur))
							token = readNumber().flipSign();
						else if (cur == '(')
							token = new NegationToken(pos);
						else if (isLetter(cur) || cur == '#')
							token = new IdentifierToken(pos, readIdentifier(), true);
						else
							throw new LexerException(pos, "Unexpected hyphen encountered!");
					} else {
						throw new LexerException(pos, "Unexpected operator '" + cur + "' encountered!");
					}
				} else { // Operator in-between digit/parenthesis
					// Any other previous token, such as a number, an identifier or ')', makes the
					// operator binary: "3-4" gives 3, SUBTRACT, 4, while "2*-3" gives 2, MULTIPLY
					// and a negative 3.
					token = new OperatorToken(pos, OperatorToken.Operator.fromChar(read()));
				}
			} else if (cur == '(' || cur == ')') {
				token = new ParenthesisToken(pos, ParenthesisToken.Parenthesis.fromChar(read()));
			} else if ((cur >= 'a' && cur <= 'z') || (cur >= 'A' && cur <= 'Z')) {
				token = new IdentifierToken(pos, readIdentifier(), false);
			} else if (isSpacing(cur)) {
				next();
			} else if (cur == '#') {
				next();
				token = new EntryToken(pos, false);
			} else if (cur == '=') {
				next();
				token = new EqualityToken(pos);
			} else if (cur == '!') {
				next();
				token = new FactorialToken(pos);
			} else {
				throw new LexerException(pos, "Unexpected character '" + cur + "' encountered!");
			}
		}
		
		return token;
	}
	
	private void next() {
		pos++;
		cur = getSafe(pos);
	}

	private char read() {
		next();
		// Advances, then returns the character that was current before the move.
		return getSafe(pos - 1);
	}
	
	private String readIdentifier() throws LexerException {
		int spos = pos;
		// Digits are allowed after the first letter, so "x2" is one identifier while "2x" lexes as
		// a number followed by an identifier.
		while ((cur >= 'a' && cur <= 'z') || (cur >= 'A' && cur <= 'Z') || (cur >= '0' && cur <= '9'))
			next();
		
		return input.substring(spos, pos);
	}
	
	private NumberToken readNumber() throws LexerException {
		int spos = pos;
		// Dots are accepted anywhere in the run; text such as "1.2.3" fails Double.valueOf and is
		// reported at the number's start.
		while (isDigit(cur) || cur == '.')
			next();
		
		try {
			// The token's position is the index just after the number, and the original text is
			// kept alongside the parsed value.
			return new NumberToken(pos, Double.valueOf(input.substring(spos, pos)), input.substring(spos, pos));
		} catch (NumberFormatException e) {
			throw new LexerException(spos, "Malformed number '" + input.substring(spos, pos) + "' encountered!");
		}
	}
	
	private char getSafe(int p) { return p >= 0 && p < input.length() ? input.charAt(p) : '\0'; }
	private boolean isSpacing(char c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r'; }
	private boolean isDigit(char c) 	 { return c >= '0' && c <= '9'; }
	private boolean isLetter(char c) 	 { return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'); }
	private boolean isOpening(Token t) { return t instanceof ParenthesisToken && ((ParenthesisToken) t).getParenthesis() == ParenthesisToken.Parenthesis.OPEN; }
	private boolean isOperator(char c) { return c == '+' || c == '-' || c == '*' || c == '/' || c == '^'; }
}
