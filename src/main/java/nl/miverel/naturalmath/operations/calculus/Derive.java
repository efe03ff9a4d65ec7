package nl.miverel.naturalmath.operations.calculus;

import android.annotation.SuppressLint;

import nl.miverel.naturalmath.expression.Expression;
import nl.miverel.naturalmath.operations.NullOutputWriter;
import nl.miverel.naturalmath.operations.OutputWriter;

@SuppressLint("DefaultLocale")
public class Derive {
	
	public static Expression derive(Expression exp) {
		return derive(exp, NullOutputWriter.getInstance(), null, null);
	}
	
	public static Expression derive(Expression exp, OutputWriter output) {
		return derive(exp, output, null, null);
	}

	private static Expression derive(Expression exp, OutputWriter output, Object block) {
		return derive(exp, output, block, null);
	}
	
	private static String handlePrefix(String text, String prefix) {
		// With a prefix, the text's first letter is lowercased after it: "Then " and "Apply" give
		// "Then apply". Text must be non-empty when a prefix is given.
		return (prefix != null ? prefix + text.substring(0,1).toLowerCase() + text.substring(1) : text);
	}
	
	/**
	 * Ordinal word for n. -1 gives "last", and any value outside -1 and 2..10 falls back to
	 * "first".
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
	
	private static Expression derive(Expression exp, OutputWriter output, Object block, String prefix) {
		return null;
	}
	
}
