/*
 * Each operation method builds a Request for the same local server, with the operation as the path
 * and the expression's API code as the one query value; nothing is sent until the caller calls
 * load. The offline flag is only stored and read here, so requests go to the same URL either way.
 */
package nl.miverel.mathstep.services;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.miverel.mathstep.helpers.Request;
import nl.miverel.mathstep.models.CalculationResult;
import nl.miverel.naturalmath.expression.Expression;

/**
 * Makes the calculation server's requests. Offline, the server is the one MathStepApplication
 * starts on this device; online it is the same script run as a server on this machine.
 */
public class ApiService {
	private static final String SERVER_URL = "http://localhost:40000/";
	
	private static boolean offline = false;
	
	public static void setOfflineCalculations(boolean enabled) {
		offline = enabled;
	}
	
	public static boolean isOffline() {
		return offline;
	}
	
	public static Request<CalculationResult> evaluate(Expression exp) {
		return request("evaluate", exp);
	}
	
	public static Request<CalculationResult> simplify(Expression exp) {
		return request("simplify", exp);
	}
	
	public static Request<CalculationResult> derive(Expression exp) {
		return request("derive", exp);
	}
	
	public static Request<CalculationResult> integrate(Expression exp) {
		return request("integrate", exp);
	}
	
	public static Request<CalculationResult> limit(Expression exp) {
		return request("limit", exp);
	}
	
	public static Request<CalculationResult> sum(Expression exp) {
		return request("sum", exp);
	}
	
	public static Request<CalculationResult> series(Expression exp) {
		return request("series", exp);
	}
	
	public static Request<CalculationResult> solve(Expression exp) {
		return request("solve", exp);
	}
	
	private static Request<CalculationResult> request(String operation, Expression exp) {
		try {
			return new Request<CalculationResult>(SERVER_URL + operation + "?expression="
					+ URLEncoder.encode(exp.toAPICode(), "UTF-8"), CalculationResult.class);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached in practice.
			throw new RuntimeException(e);
		}
	}
}
