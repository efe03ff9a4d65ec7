package nl.miverel.naturalmath.expression;

/**
 * Checked, so every caller of toLatex or toCode must declare or handle it.
 */
public class PseudoNodeException extends Exception {} // An exception which will be thrown when a node cannot be converted to code
