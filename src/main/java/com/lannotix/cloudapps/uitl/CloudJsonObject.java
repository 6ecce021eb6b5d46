/*
 * Wraps org.json's JSONObject so reads and writes never throw checked exceptions. Getters return
 * null, 0 or false when a key is missing or its value cannot be converted, and put logs any
 * failure and returns normally. Parse turns unparsable text into an error object built by
 * JsonError rather than null. Nested objects and arrays are re-parsed from their string form into
 * the wrapper types.
 */
package com.lannotix.cloudapps.uitl;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudJsonObject extends JSONObject {
	private CloudJsonObject(String json) throws JSONException {
		super(json);
	}

	public CloudJsonObject() {
		super();
	}

	/**
	 * Invalid JSON yields an error object carrying "id" and "remark", so a null check alone does
	 * not detect a parse failure.
	 */
	public static CloudJsonObject Parse(String json) {
		CloudJsonObject cjson = null;
		try {
			cjson = new CloudJsonObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			cjson = JsonError(new Integer[] { 501 });
		}
		return cjson;
	}

	/**
	 * Only ids[0] is used; its text comes from WebUtil.getErrorString. Returns null when the built
	 * text itself fails to parse.
	 */
	public static CloudJsonObject JsonError(Integer[] ids) {
		CloudJsonObject cjson = null;
		try {
			String errStr = String.format(
					"{\"id\":\"%s\", \"remark\":\"%s\"}", ids[0], WebUtil
							.getErrorString(ids[0]));
			cjson = new CloudJsonObject(errStr);
		} catch (JSONException e) {
			cjson = null;
			e.printStackTrace();
		}
		return cjson;
	}

	/**
	 * Returns null when the underlying put fails, whereas the Object overload always returns this.
	 */
	public JSONObject put(String name, int value){
		JSONObject json = null;
		try {
			json = super.put(name, value);
		} catch (JSONException e) {
			json = null;
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String getString(String name) {
		String value = null;
		if (super.has(name)) {
			try {
				value = super.getString(name);
			} catch (JSONException e) {
				value = null;
				e.printStackTrace();
			}
		}
		return value;
	}

	public int getInt(String name) {
		int value = 0;
		if (super.has(name)) {
			try {
				value = super.getInt(name);
			} catch (JSONException e) {
				value = 0;
				e.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * A missing key gives defvalue, but a key that is present and non-numeric still gives 0
	 * through getInt.
	 */
	public Integer getInteger(String name, Integer defvalue){
		if(super.has(name)){
			return this.getInt(name);
		}else{
			return defvalue;
		}
	}	
	
	public boolean getBoolean(String name){
		boolean value = false;
		if (super.has(name)) {
			try {
				value = super.getBoolean(name);
			} catch (JSONException e) {
				value = false;
				e.printStackTrace();
			}
		}
		return value;		
	}

	/**
	 * The value is read as a string and re-parsed, so both a nested object and a string holding
	 * JSON become a CloudJsonObject; an unparsable string yields the Parse error object.
	 */
	public CloudJsonObject getJSONObject(String name) {
		CloudJsonObject value = null;
		if (super.has(name)) {
			try {
				value = CloudJsonObject.Parse(super.getString(name));
			} catch (JSONException e) {
				value = null;
				e.printStackTrace();
			}
		}
		return value;
	}
	

	public CloudJsonArray getJSONArray(String name) {
		CloudJsonArray value = null;
		if (super.has(name)) {
			try {
				value = CloudJsonArray.Parse(super.getString(name));
			} catch (JSONException e) {
				value = null;
				e.printStackTrace();
			}
		}
		return value;
	}
	
	
	public JSONObject put(String name, Object value) {
		try {
			super.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
