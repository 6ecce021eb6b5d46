/*
 * Pairs a string value with a list of ActionEntity objects and finds an action in that list by its
 * action parameter.
 */
package com.lannotix.cloudapps.bean;

import java.util.ArrayList;
import java.util.List;

public class StateEntity {

	private String value;
	private List<ActionEntity> actionList = new ArrayList<ActionEntity>();
	
	public StateEntity()
	{}
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public List<ActionEntity> getActionList() {
		return actionList;
	}
	public void setActionList(List<ActionEntity> actionList) {
		this.actionList = actionList;
	}
	
	/**
	 * Scans actionList in order and returns the first action whose getActionParam equals name, or
	 * null when none matches; the list starts empty, so the lookup returns null until actions are
	 * added.
	 */
	public ActionEntity getActionByName(String name) {
		for(ActionEntity action : actionList){
			if(action.getActionParam().equals(name))
				return action;
		}
		return null;
	}
}
