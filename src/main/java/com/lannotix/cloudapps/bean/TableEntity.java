/*
 * Describes one table's configuration (display flags, fields, states, actions, subtables and
 * views) and answers lookup and permission questions from it. Lookups scan their lists in order
 * and return the first match or null. Permission checks match actions by their actionParam strings
 * such as "add", "modify", "del" and "review". When isFlow is true they also consult each action's
 * validState against a record's state. CanDelete goes through the matching state's own actions
 * rather than the table-level actionList. getSubtableCount reads per-subtable counts from a
 * record's "_subcounts" object.
 */
package com.lannotix.cloudapps.bean;

import com.lannotix.cloudapps.uitl.CloudJsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TableEntity {
	private Integer id;
	private String keyName;
	private String tableName;
	private Boolean isFlow=false;
	private Boolean autoLoad=false;
	/**
	 * Defaults to true, so showToolbar returns false until this is cleared.
	 */
	private Boolean inlined=true;	
	private Boolean continuous=true;
	private Boolean showAttach=false;
	private Boolean showOpRecord=false;
	private Boolean needGps=false;	
	private Boolean offLine = false;	
	private Boolean autoHint = true;	
	private List<FieldEntity> fieldList = new ArrayList<FieldEntity>();
	
	private List<StateEntity> stateList = new ArrayList<StateEntity>();
	private List<ActionEntity> actionList = new ArrayList<ActionEntity>();
	private List<SubtableEntity> subtableList = new ArrayList<SubtableEntity>();

	private String viewField;
	private Map<String, String> viewList = new HashMap<String, String>();

	
	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the keyName
	 */
	public String getKeyName() {
		return keyName;
	}

	/**
	 * @param keyName
	 *            the keyName to set
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName
	 *            the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Boolean getOffLine() {
		return offLine;
	}

	public void setOffLine(Boolean offLine) {
		this.offLine = offLine;
	}
	

	public Boolean getNeedGps() {
		return needGps;
	}

	public void setNeedGps(Boolean needGps) {
		this.needGps = needGps;
	}
	
	/**
	 * Cuts the name at the first "[", so "orders[2]" gives "orders"; a name without "[" or a null
	 * name is returned unchanged.
	 */
	public String getRealName(){
		if(keyName != null && keyName.contains("[")){
			return keyName.substring(0, keyName.indexOf("["));
		}
		return keyName;
	}

	private FieldEntity iconField;
	private String iconCloud;
	public FieldEntity getIconField() {
		return iconField;
	}
	public void setIconField(FieldEntity iconField) {
		this.iconField = iconField;
	}
	
	public String getIconCloud() {
		return iconCloud;
	}
	public void setIconCloud(String iconCloud) {
		this.iconCloud = iconCloud;
	}

	public Boolean getAutoLoad() {
		return autoLoad;
	}
	public void setAutoLoad(Boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	public Boolean getInlined() {
		return inlined;
	}

	public void setInlined(Boolean inlined) {
		this.inlined = inlined;
	}

	public Boolean getAutoHint() {
		return autoHint;
	}

	public void setAutoHint(Boolean autoHint) {
		this.autoHint = autoHint;
	}

	public Boolean getContinuous() {
		return continuous;
	}

	public void setContinuous(Boolean continuous) {
		this.continuous = continuous;
	}

	public List<FieldEntity> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<FieldEntity> fieldList) {
		this.fieldList = fieldList;
	}

	public List<ActionEntity> getActionList() {
		return actionList;
	}
	
	/**
	 * Searches states, not the table-level list; state_id must be non-null, and null is returned
	 * when no state value equals its string form.
	 */
	public List<ActionEntity> getActionList(Integer state_id) {
		for(StateEntity state : stateList){
			if(state.getValue().equals(state_id.toString())){
				return state.getActionList();
			}
		}
		return null;
	}

	public void setActionList(List<ActionEntity> actionList) {
		this.actionList = actionList;
	}

	public List<SubtableEntity> getSubtableList() {
		return subtableList;
	}

	public void setSubtableList(List<SubtableEntity> subtableList) {
		this.subtableList = subtableList;
	}

	public Boolean getIsFlow() {
		return isFlow;
	}

	public void setIsFlow(Boolean isFlow) {
		this.isFlow = isFlow;
	}

	public String getViewField() {
		return viewField;
	}

	public void setViewField(String viewField) {
		this.viewField = viewField;
	}

	public Map<String, String> getViewList() {
		return viewList;
	}

	public void setViewList(Map<String, String> viewList) {
		this.viewList = viewList;
	}

	public Boolean getShowAttach() {
		return showAttach;
	}

	public void setShowAttach(Boolean showAttach) {
		this.showAttach = showAttach;
	}

	public Boolean getShowOpRecord() {
		return showOpRecord;
	}

	public void setShowOpRecord(Boolean showOpRecord) {
		this.showOpRecord = showOpRecord;
	}

	/**
	 * Each state's value must be non-null, since equals is called on it.
	 */
	public StateEntity getStateByValue(String value){
		for(StateEntity state: stateList){
			if(state.getValue().equals(value)){
				return state;
			}
		}
		return null;
	}
	
	/**
	 * Checks only the table-level actions and ignores validState.
	 */
	public boolean hasModify(){
		for(ActionEntity action : actionList){
			if(action.getActionParam().equals("modify"))
				return true;
		}
		return false;
	}
	
	public Boolean showToolbar(){
		// The toolbar needs at least one of attachments, the operation record or a subtable. Then
		// it appears only when inlined is false; for example, showAttach true and inlined false
		// gives true.
		if(!showAttach && !showOpRecord && getSubtableList().size() == 0)
			return false;

		if(inlined)
			return false;
		else
			return true;
	}
	
	public FieldEntity getParentField(String pcloud){
		if(pcloud != null){
			String real_pcloud = null;
			// For "x[1]", fields whose foreignerCloud is "x[1]" or "x" both match; without "["
			// only an exact match counts, and only "entity" fields are considered.
			if(pcloud.contains("[")){
				real_pcloud = pcloud.substring(0, pcloud.indexOf("["));
			}
			for(FieldEntity field: getFieldList()){
				if(field.getDataType().equals("entity")
						&& (field.getForeignerCloud().equals(pcloud) 
								|| (real_pcloud != null && field.getForeignerCloud().equals(real_pcloud)))){
					return field;
				}
			}
		}
		return null;
	}
	
	public FieldEntity getFieldById(Integer id){
		for(FieldEntity field: fieldList){
			// Objects.equals lets a null id match a field whose id is also null.
			if(Objects.equals(field.getId(), id))
				return field;
		}
		return null;
	}
	
	public FieldEntity getFieldByName(String key_name){
		for(FieldEntity field: fieldList){
			if(field.getKeyName().equals(key_name))
				return field;
		}
		return null;
	}

	public FieldEntity GetAddressField(){
		for(FieldEntity field:fieldList){
			if(field.getDataType().equals("address"))
				return field;
		}
		return null;
	}

	public Boolean CanAdd() {
		for(ActionEntity action: getActionList()){
			if (action.getActionParam().equals("add"))
				return true;
		}
		return false;
	}

	public Boolean CanModify(CloudJsonObject data) {
		// A non-flow table is always modifiable, even with null data. A flow table needs
		// "_action_right" true before the record's review_state_id is passed to the string
		// overload.
		if(!isFlow)
			return true;

        if(data == null)
            return false;
		
		Boolean action_right = data.getBoolean("_action_right");
		if( !action_right )
			return false;
		String state = data.getString("review_state_id");
		return CanModify(state);
	}
	
	public Boolean CanModify(String state) {
		// Only the first "modify" action decides. A null state, or a non-flow table, allows it;
		// otherwise the state must be in that action's validState. With no "modify" action at all
		// the result is false.
		for(ActionEntity action: getActionList()){
			if (action.getActionParam().equals("modify")){
				if(state == null)
					return true;
				if(!isFlow)
					return true;
				else{
					if(action.getValidState().contains(state))
						return true;
					else
						return false;
				}	
			}
		}
		return false;
	}
	
	/**
	 * An unknown state, or a state with no "del" action, gives false.
	 */
	public Boolean CanDelete(String state_id) {
		StateEntity state = getStateByValue(state_id);
		if(state == null)
			return false;
		
		ActionEntity action = state.getActionByName("del");
		if(action == null)
			return false;
		else
			return true;
	}
	
	public Boolean CanReview(String state){
		// True if any "review" action lists the state; a null state is always false.
		if(state != null){
			for(ActionEntity action: getActionList()){
				if(action.getActionParam().equals("review")
					&& action.getValidState().contains(state))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public Boolean NeedHandler(String type, String state) {
		// Outside flow tables no handler is needed, nor for "Show". Otherwise one is needed when
		// no action matches or the action's rightMode is 1. For example, "Modify" with no modify
		// action gives true.
		if(!isFlow)
			return false;

		if("Show".equals(type))
			return false;

		ActionEntity action = getAction(type, state);
		if(action == null || action.getRightMode() == 1)
			return true;
		else
			return false;
	}
	
	public ActionEntity getAction(String type, String state) {
		// Type is lowercased, so "Review" matches "review"; type must be non-null.
		String action_param = type.toLowerCase();
		for(ActionEntity action: getActionList()){
			if(action.getActionParam().equals(action_param)){
				// Review actions must list the state, and the scan continues past those that
				// don't. Any other action type returns its first match whatever the state.
				if(action.getActionParam().equals("review")){
					if(action.getValidState().contains(state))
						return action;
				}
				else{
					return action;
				}
			}
		}
		return null;
	}	

	public List<StateEntity> getStateList() {
		return stateList;
	}

	public void setStateList(List<StateEntity> stateList) {
		this.stateList = stateList;
	}
	
	/**
	 * Returns 0 for null data, a missing "_subcounts" object or a missing entry. For example,
	 * {"_subcounts":{"items":3}} with "items" gives 3.
	 */
	public static Integer getSubtableCount(CloudJsonObject data, String subname){
		if(data == null )
			return 0;
		
		CloudJsonObject subcount = data.getJSONObject("_subcounts");
		if(subcount == null )
			return 0;
		
		Integer count = subcount.getInt(subname);
		if(count == null)
			count = 0;
		return count;
	}
}
