/*
 * Describes a sub-table shown inside a parent record and decides, from the record's
 * "review_state_id", whether the sub-table may be viewed or edited. Both checks read the state as
 * text, defaulting to "1", and look it up in a comma-separated list of states. Being editable also
 * makes it viewable.
 */
package com.lannotix.cloudapps.bean;

import com.lannotix.cloudapps.uitl.CloudJsonObject;

public class SubtableEntity {
	private String tableName;
	private String keyName;
	private String editState;
	private String viewState;
	private String before;
	private String addParam;
	private TableEntity table;
	
	private String groupField;
	private String groupName;
	private String groupValue;

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getEditState() {
		// A missing editState behaves as "1", so by default the sub-table is editable only in
		// review state 1.
		return (editState==null?"1":editState);
	}

	public void setEditState(String editState) {
		this.editState = editState;
	}

	public String getViewState() {
		return viewState;
	}

	public void setViewState(String viewState) {
		this.viewState = viewState;
	}

	public String getAddParam() {
		return addParam;
	}

	public void setAddParam(String addParam) {
		this.addParam = addParam;
	}

	public TableEntity getTable() {
		return table;
	}

	public void setTable(TableEntity table) {
		this.table = table;
	}

	public String getGroupField() {
		return groupField;
	}

	public void setGroupField(String groupField) {
		this.groupField = groupField;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupValue() {
		return groupValue;
	}

	public void setGroupValue(String groupValue) {
		this.groupValue = groupValue;
	}

	/**
	 * Allowed when editable, when no viewState is set, or when the state appears in viewState.
	 */
	public boolean canView(CloudJsonObject data){
		if(canEdit(data))
			return true;
		
		if(viewState == null)
			return true;

		String review_state = "1";
		if(data != null && data.has("review_state_id")){
			review_state = data.getString("review_state_id");
		}
		
		// Wrapping both sides in commas matches whole entries only: viewState "12,3" gives
		// ",12,3,", which does not contain ",2,".
		if(("," + viewState + ",").contains("," + review_state + ","))
			return true;
		else
			return false;
	}
	
	public boolean canEdit(CloudJsonObject data){
		String review_state = "1";
		if(data != null && data.has("review_state_id")){
			review_state = data.getString("review_state_id");
		}
		
		// Same whole-entry test as canView; with editState unset and no data, ",1," contains ",1,"
		// so this returns true.
		if(("," + getEditState() + ",").contains("," + review_state + ","))
			return true;
		else 
			return false;
	}

	public String getBefore() {
		return before;
	}

	public void setBefore(String before) {
		this.before = before;
	}
	
}
