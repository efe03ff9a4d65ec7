/*
 * Stand-in for the in-app billing helper's inventory, part of the billing stand-in (see
 * IabHelper). The stand-in's inventory holds no purchase.
 */
package nl.miverel.mathstep.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	
	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}
}
