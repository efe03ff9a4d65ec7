/*
 * Stand-in for the in-app billing helper's purchase, part of the billing stand-in (see
 * IabHelper). No purchase is ever made by it.
 */
package nl.miverel.mathstep.util;

public class Purchase {
	private final String sku;
	
	/**
	 * The sku is passed in directly here, whereas the sample helper's Purchase parses it from the
	 * store's JSON purchase data.
	 */
	public Purchase(String sku) {
		this.sku = sku;
	}
	
	public String getSku() {
		return sku;
	}
}
