package com.alridor.android.whereleb.data;

import com.alridor.android.whereleb.views.PlaceView;

import java.util.ArrayList;

/**
 * This class acts as a container for the results of any query done.
 * A results container consists of the following fields:
 * 1. Code of the result
 * 2. List of views of places resulted from this query
 */
public class QueryResult {
	/**
	 * Always overwritten by the constructor. This default only shows which code counts as the
	 * normal case.
	 */
	WebResult.WebCode code = WebResult.WebCode.SUCCESS;
	/**
	 * Never null and starts empty. getPlaces() returns this same list, so callers fill it in
	 * place.
	 */
	ArrayList<PlaceView> places = new ArrayList<PlaceView>();


	public QueryResult(WebResult.WebCode code) {
		this.code = code;
	}

	/**
	 * Get the response code of this result
	 *
	 * @return Result code
	 */
	public WebResult.WebCode getCode() {
		return code;
	}

	/**
	 * Get the list of place views for this result
	 *
	 * @return List of views, each view represents a place entry
	 */
	public ArrayList<PlaceView> getPlaces() {
		return places;
	}

	public void setCode(WebResult.WebCode code) {
		this.code = code;
	}

}
