/*
 * Gson fills items from the "items" array of a server answer that has no error.
 */
package nl.miverel.mathstep.models;

import java.io.Serializable;
import java.util.List;

public class CalculationResult implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public List<ResultItem> items;
}
