/*
 * Stand-in for the in-app billing helper's inventory, part of the billing stand-in (see
 * IabHelper). The stand-in's inventory holds no purchase.
 */
package nl.miverel.mathstep.util;

public class Inventory {
	public boolean hasPurchase(String sku) {
		return false;
	}
}
