/*
 * Wraps JSONArray so that parsing and element access print the stack trace and return null instead
 * of throwing JSONException.
 */
package com.lannotix.cloudapps.uitl;

import org.json.JSONArray;
import org.json.JSONException;

public class CloudJsonArray extends JSONArray{

	private CloudJsonArray(String json) throws JSONException {
		super(json);
	}

	public CloudJsonArray() {
		super();
	}
	
	/**
	 * Returns null on malformed input, so callers must check the result.
	 */
	public static CloudJsonArray Parse(String json){
		CloudJsonArray jsonArray = null;
		try {
			jsonArray = new CloudJsonArray(json);			
		} catch (JSONException e) {
			jsonArray = null;
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	public CloudJsonObject getJSONObject(int index){
		CloudJsonObject json = null;
		try {
			// Reads the element as a string, then parses that string into a CloudJsonObject.
			json = CloudJsonObject.Parse(super.getString(index));			
		} catch (JSONException e) {
			json = null;
			e.printStackTrace();
		}
		return json;
		
	}	
}
