/*
 * Gson leaves fields missing from the JSON untouched, so a parsed item without a hint keeps its
 * initialized value rather than null.
 */
package nl.miverel.mathstep.models;

import java.io.Serializable;

/**
 * One item of a calculation's answer; its type says which of the other fields it uses.
 */
public class ResultItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String type;
	public String text;
	public String value;
	public String hint = "";
}
