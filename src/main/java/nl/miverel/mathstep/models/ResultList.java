/*
 * Holds the item list under one named field, so it serializes as a single object.
 */
package nl.miverel.mathstep.models;

import java.util.List;

/**
 * The stored form of a solution's items.
 */
public class ResultList {
	public List<ResultItem> list;
	
	public ResultList(List<ResultItem> list) {
		this.list = list;
	}
}
