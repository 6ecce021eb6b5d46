/*
 * Holds the settings of one action as plain get/set properties. A static helper turns a list of
 * actions into an array of their key names, for example to fill a picker. Most getters return the
 * stored value unchanged; getActionParam alone substitutes an empty string for null.
 */
package com.lannotix.cloudapps.bean;

import java.util.ArrayList;
import java.util.List;

public class ActionEntity {

	private String keyName;
	private String actionType;
	/**
	 * Both needGps and haveHandler start as false rather than null, so their getters return false
	 * until set.
	 */
	private Boolean needGps = false;
	private String actionUrl;
	private String actionParam;
	private String validState;
	private Integer rightMode;
	/**
	 * Starts as an empty mutable list; setEventList swaps in the caller's list reference.
	 */
	private List<EventEntity> eventList = new ArrayList<EventEntity>();
	private String actionField;
	private Boolean haveHandler = false;
	
	
	
	public ActionEntity()
	{}
	public ActionEntity(String keyName,String actionParam)
	{
		this.keyName = keyName;
		this.actionParam = actionParam;
	}
	
	public String getKeyName() {
		return keyName;
	}
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	public String getActionType() {
		return actionType;
	}
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	public Boolean getNeedGps() {
		return needGps;
	}
	public void setNeedGps(Boolean needGps) {
		this.needGps = needGps;
	}
	public String getActionUrl() {
		return actionUrl;
	}
	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}
	public String getActionParam() {
		// Never returns null: an unset parameter reads as an empty string, so callers can
		// concatenate it without a null check.
		return actionParam==null?"":actionParam;
	}
	public void setActionParam(String actionParam) {
		this.actionParam = actionParam;
	}
	
	public String getValidState() {
		return validState;
	}
	public void setValidState(String validState) {
		this.validState = validState;
	}
	public Integer getRightMode() {
		return rightMode;
	}
	public void setRightMode(Integer rightMode) {
		this.rightMode = rightMode;
	}
	
	/**
	 * Collects getKeyName of each action in list order. An empty list yields an empty array, and
	 * null key names are kept as null entries.
	 */
	public static String[] getTitles(List<ActionEntity> list) {
		List<String> s = new ArrayList<String>();
        for (ActionEntity action:list) 
          s.add(action.getKeyName());
        return s.toArray(new String[0]);
   }
	public List<EventEntity> getEventList() {
		return eventList;
	}
	public void setEventList(List<EventEntity> eventList) {
		this.eventList = eventList;
	}
	public String getActionField() {
		return actionField;
	}
	public void setActionField(String actionField) {
		this.actionField = actionField;
	}
	public Boolean getHaveHandler() {
		return haveHandler;
	}
	public void setHaveHandler(Boolean haveHandler) {
		this.haveHandler = haveHandler;
	}
}
