/*
 * Stand-in for the in-app billing helper's result, part of the billing stand-in (see IabHelper).
 */
package nl.miverel.mathstep.util;

public class IabResult {
	private final int response;
	
	/**
	 * The message is dropped here, unlike the sample helper's result, which keeps it.
	 */
	public IabResult(int response, String message) {
		this.response = response;
	}
	
	public boolean isFailure() {
		return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
