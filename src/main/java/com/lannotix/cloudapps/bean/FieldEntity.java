/*
 * Holds the settings of one field of a table and answers per-record questions about it: whether it
 * may be edited, whether a value is still required, what its select options show, and how its
 * query template reads once filled from a row. The edit checks all compare the record's
 * "review_state_id" against the integers parsed from editState by ConvertUtil, using state 1 when
 * the value is absent. The owning TableEntity decides editing outright when it is not a flow
 * table. Other methods read only their own fields.
 */
package com.lannotix.cloudapps.bean;

import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.ConvertUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldEntity {
	private Integer id;
	private String keyName;
	private String fieldName;
	private String dataType;
	private String selectParam;
	private String addParam;
	private Integer min;
	private Integer max;
	private String editState;
	private String viewState;
	private Boolean notnull;
	private Boolean readonly;
	private Boolean hidden;
	private String foreigner;
	/**
	 * These three flags start as false, while notnull, readonly and hidden start as null unless
	 * the four-argument constructor or a setter fills them.
	 */
	private Boolean continuous = false;
	private Boolean autoLoad = false;
	private Boolean searchEnable=false;
	private Integer appType;
	private TableEntity parent = null;
	
	private String autoFill;
	/**
	 * Default value and option list start empty and non-null, so callers can iterate or read them
	 * without a null check.
	 */
	private CloudJsonObject defvalue = new CloudJsonObject();
	private List<OptionEntity> items = new ArrayList<OptionEntity>();
	

	/**
	 * Leaves notnull and readonly null, so both must be set before CanEdit or ValueIsNeed, which
	 * unbox them.
	 */
	public FieldEntity(TableEntity t){
		parent = t;
	}
	
	public FieldEntity(TableEntity t, String key_name, String field_name, String data_type) {
		parent = t;
		keyName = key_name;
		fieldName = field_name;
		dataType = data_type;
		notnull = false;
		readonly = false;
	}

	public TableEntity getParent(){
		return parent;
	}
	public void setParent(TableEntity t){
		parent = t;
	}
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
	 * @return the fieldName
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * @param fieldName
	 *            the fieldName to set
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getSelectParam() {
		return selectParam;
	}

	public void setSelectParam(String selectParam) {
		this.selectParam = selectParam;
	}

	public Integer getMin() {
		return min;
	}

	public void setMin(Integer min) {
		this.min = min;
	}

	public Integer getMax() {
		return max;
	}

	public void setMax(Integer max) {
		this.max = max;
	}

	public String getEditState() {
		return editState;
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

	/**
	 * Needs no parent and accepts a record whose state lies past the first listed one.
	 */
	public boolean isValidState(CloudJsonObject data){
		Integer review_state = 1;
		if(data != null)
			review_state = data.getInt("review_state_id");
		
		// State 0 is accepted regardless of editState.
		if(review_state == 0)
			return true;
		
		List<Integer> states = ConvertUtil.StringToIntegerList(editState);
		for(Integer state: states){
			if(review_state == state)
				return true;
		}
		// With editState giving [2, 3], review state 5 passes here (5 > 2) while review state 1
		// fails.
		if(states.size() > 0 && review_state > states.get(0))
			return true;
		return false;
	}
	
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Boolean getAutoLoad() {
		return autoLoad;
	}

	public void setAutoLoad(Boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	public String getAddParam() {
		return addParam;
	}

	/**
	 * Replaces each {name} in addParam with row's value for name, or with an empty string when the
	 * row has none; a null addParam yields "".
	 */
	public String getAddParamQuery(Map<String, String> row){
		String para = this.addParam;
		if(para != null){
			int start_pos = para.indexOf("{");
			while(start_pos >= 0){
				int end_pos = para.indexOf("}", start_pos);
				// An unclosed "{" gives end_pos -1, so that brace is left as is and the scan moves
				// on.
				if( end_pos > start_pos ) {
					String add_field = para.substring(start_pos + 1, end_pos);
					String value = row.get(add_field);
					if(value == null)
						value = "";
					// String.replace swaps every copy of the placeholder, so a name used twice is
					// filled in one pass.
					para = para.replace("{" + add_field + "}", value);
				}
				// Searches from start_pos + 1 in the already-rewritten string; for
				// "id={pid}&t={type}" with pid=7 this becomes "id=7&t={type}", then "id=7&t=".
				start_pos = para.indexOf("{", start_pos + 1);
			}
			return para;
		}
		else
			return "";
	}
	
	public void setAddParam(String addParam) {
		this.addParam = addParam;
	}

	/**
	 * Returns the text after the first underscore, e.g. "a_b_c" gives "b_c"; text without an
	 * underscore comes back whole, and null stays null.
	 */
	public String getForeignerCloud() {
		if( foreigner != null) {
			int pos = foreigner.indexOf("_");
			if(pos != -1)
				return foreigner.substring(pos + 1);
			else
				return foreigner;
		}
		return null;
	}

	public void setForeigner(String foreigner) {
		this.foreigner = foreigner;
	}

	public Integer getAppType() {
		return appType;
	}

	public void setAppType(Integer appType) {
		this.appType = appType;
	}

	public String getAutoFill() {
		return autoFill;
	}

	public void setAutoFill(String autoFill) {
		this.autoFill = autoFill;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public Boolean getReadonly() {
		return readonly;
	}

	public void setReadonly(Boolean readonly) {
		this.readonly = readonly;
	}

	public Boolean getNotnull() {
		return notnull;
	}

	public void setNotnull(Boolean notnull) {
		this.notnull = notnull;
	}

	public Boolean getContinuous() {
		return continuous;
	}

	public void setContinuous(Boolean continuous) {
		this.continuous = continuous;
	}

	public List<OptionEntity> getItems() {
		return items;
	}

	public void setItems(List<OptionEntity> items) {
		this.items = items;
	}
	
	/**
	 * Linear search over items; returns null when no option value equals key.
	 */
	public String getSelectItemName(String key){
		for(OptionEntity entity : items){
			if(entity.getOptionValue().equals(key))
				return entity.getOptionName();
		}
		return null;
	}
	
	public CloudJsonObject getDefvalue() {
		return defvalue;
	}

	public void setDefvalue(CloudJsonObject defvalue) {
		this.defvalue = defvalue;
	}  

	public Boolean getSearchEnable() {
		return searchEnable;
	}

	public void setSearchEnable(Boolean searchEnable) {
		this.searchEnable = searchEnable;
	}
	
	/**
	 * Order matters: "Show" mode and read-only always refuse, a non-flow parent then always
	 * allows, and only then is the review state checked.
	 */
	public boolean CanEdit(String type, CloudJsonObject data){
		if(type.equals("Show") || readonly)
			return false;
		
		if(getParent() != null && !getParent().getIsFlow())
			return true;
		
		Integer review_state = 1;
		if(data != null && data.has("review_state_id")){
			review_state = data.getInt("review_state_id");
		}
		
		List<Integer> states = ConvertUtil.StringToIntegerList(editState);
		for(Integer state : states){
			// Unlike isValidState, only an exact match counts; a later state or state 0 does not
			// unlock editing.
			if(state.equals(review_state))
		        return true;
		}
		return false;
	}
	
	/**
	 * A field counts as still needed only when it is marked notnull, its value in data is missing
	 * or empty, and the record's review state is one of the editable states.
	 */
	public boolean ValueIsNeed(CloudJsonObject data){
		if(!notnull)
			return false;
        if(data != null){
        	String value = data.getString(keyName);
        	if(value != null && !value.equals(""))
        		return false;
        }
		
		Integer review_state = 1;
		if(data != null && data.has("review_state_id")){
			review_state = data.getInt("review_state_id");
		}
		
		List<Integer> states = ConvertUtil.StringToIntegerList(editState);
		for(Integer state : states){
			if(state.equals(review_state))
		        return true;
		}
		return false;
	}
}
