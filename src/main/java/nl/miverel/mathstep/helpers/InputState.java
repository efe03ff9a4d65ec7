/*
 * Holds the text and cursor that the input screen edits: the look methods read around the cursor,
 * stateFromInsert builds a successor, and getEditExpression marks the cursor for the lexer. All of
 * them assume 0 <= cursorPos <= length, which moveCursor does not check.
 */
package nl.miverel.mathstep.helpers;

/**
 * One state of the input: the typed text and the cursor position within it. States are never
 * changed by the input activity once pushed; edits make a new state through stateFromInsert.
 */
public class InputState {
	private String expression;
	private int cursorPos;
	
	public InputState(String expression, int cursorPos) {
		this.expression = expression;
		this.cursorPos = cursorPos;
	}
	
	public String getExpression() {
		return expression;
	}
	
	public int getCursorPos() {
		return cursorPos;
	}
	
	/**
	 * The character before the cursor, or '\0' at the start.
	 */
	public char lookBack() {
		return cursorPos > 0 ? expression.charAt(cursorPos - 1) : '\0';
	}
	
	/**
	 * The character at the cursor, or '\0' at the end.
	 */
	public char lookAhead() {
		return cursorPos < expression.length() ? expression.charAt(cursorPos) : '\0';
	}
	
	/**
	 * The letters that end at the cursor, e.g. "pi" for "2*pi" with the cursor at the end.
	 */
	public String lookBackIdentifier() {
		// Walks left over letters only: for "2*pi" with the cursor at 4 it stops at index 2,
		// before '*', giving "pi"; at cursor 0 it returns an empty string.
		int start = cursorPos;
		while (start > 0 && Character.isLetter(expression.charAt(start - 1)))
			start--;
		
		return expression.substring(start, cursorPos);
	}
	
	/**
	 * A new state with text inserted at the cursor and the cursor after it.
	 */
	public InputState stateFromInsert(String text) {
		// For example, "sin()" with the cursor at 4 and "x" inserted gives "sin(x)" with the
		// cursor at 5.
		return new InputState(expression.substring(0, cursorPos) + text + expression.substring(cursorPos),
				cursorPos + text.length());
	}
	
	public void moveCursor(int delta) {
		cursorPos += delta;
	}
	
	/**
	 * The text with '#' at the cursor, which the lexer reads as the entry point.
	 */
	public String getEditExpression() {
		return expression.substring(0, cursorPos) + "#" + expression.substring(cursorPos);
	}
}
