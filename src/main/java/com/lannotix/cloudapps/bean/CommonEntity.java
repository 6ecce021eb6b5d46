/*
 * Turns one record's JSON object into display fields for a list row. A table model's field list
 * says which JSON keys feed the title, the two subtitle lines, the notice and the icon value.
 * LoadEntity keeps the JSON object so that getJsonString can serialise it back. It also copies the
 * id, the review state and the offline and dirty flags from fixed keys.
 */
package com.lannotix.cloudapps.bean;

import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.ConvertUtil;

public class CommonEntity {

	private String title;
	private String subtitle1;
	private String subtitle2;
	private String notice;
	private String icon;
	private String iconValue;
	private String opicon;
	private Integer id;
	private String reviewState;
	private String jsonString;
	private Boolean offLine = false;
	private Boolean isDirty = false;
	
	private CloudJsonObject jsonObject;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle1() {
		return subtitle1;
	}
	public void setSubtitle1(String subtitle1) {
		this.subtitle1 = subtitle1;
	}
	public String getSubtitle2() {
		return subtitle2;
	}
	public void setSubtitle2(String subtitle2) {
		this.subtitle2 = subtitle2;
	}
	public String getNotice() {
		return notice;
	}
	public void setNotice(String notice) {
		this.notice = notice;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getIconValue() {
		return iconValue;
	}
	public void setIconValue(String iconValue) {
		this.iconValue = iconValue;
	}
	
	public String getOpicon() {
		return opicon;
	}
	public void setOpicon(String opicon) {
		this.opicon = opicon;
	}
	
	
	
	public String getReviewState() {
		return reviewState;
	}
	public void setReviewState(String reviewState) {
		this.reviewState = reviewState;
	}
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	
	public String getJsonString() {
		return this.jsonObject.toString();
	}
	
	
	public Boolean getIsDirty() {
		return isDirty;
	}
	public void setIsDirty(Boolean isDirty) {
		this.isDirty = isDirty;
	}
	public Boolean getOffLine() {
		return offLine;
	}
	public void setOffLine(Boolean offLine) {
		this.offLine = offLine;
	}
	
	public CloudJsonObject getJsonObject() {
		return jsonObject;
	}
	public void setJsonObject(CloudJsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	/**
	 * Each field's appType picks its slot: 1 is title, 2 is subtitle1, 3 is subtitle2, 4 is notice
	 * and 5 is iconValue. Fields without an appType, or with a missing or empty value, are
	 * skipped. Later fields of type 1, 4 or 5 overwrite earlier ones. Returns this so the call can
	 * be chained after the constructor.
	 */
	public CommonEntity LoadEntity(TableEntity model,CloudJsonObject object)
	{
		FieldEntity field;
		String value;
		String subtitle;
		jsonObject = object;
		for(int i=0;i<model.getFieldList().size();i++)
		{
			field = model.getFieldList().get(i);
			
			if(field.getAppType()==null||field.getAppType().equals(""))
				continue;
			if(object.has(field.getKeyName())){
				value = object.getString(field.getKeyName());
				if(value==null||value.equals(""))
					continue;
				// 标题
				if(field.getAppType()==1){
					this.setTitle(value);
				}
				else if(field.getAppType()==2){
					// Subtitles accumulate "name:value " pairs: with fields Phone=123 and
					// City=Paris, both of type 2, subtitle1 becomes "Phone:123 City:Paris ". Text
					// already present is appended to, so loading twice into one instance repeats
					// it.
					subtitle = field.getFieldName()+":"+value+" ";
					if(this.getSubtitle1( )==null)
						this.setSubtitle1(subtitle);
					else
						this.setSubtitle1(this.getSubtitle1()+subtitle);
				}
				else if(field.getAppType()==3){
					subtitle = field.getFieldName()+":"+value+" ";
					if(this.getSubtitle2( )==null)
						this.setSubtitle2(subtitle);
					else
						this.setSubtitle2(this.getSubtitle2()+subtitle);
				}
				else if(field.getAppType()==4){
					// For int fields a value of zero leaves the notice unset; values of other data
					// types are taken as they are.
					if(field.getDataType().equals("int"))
					{
						Integer num = ConvertUtil.StringToInteger(value);
						if(num!=0)
							this.setNotice(value);
					}
					else
						this.setNotice(value);
				}
				else if(field.getAppType()==5){
					this.setIconValue(value);
				}
			}
		}		
		// Falls back to the key_name value when no field supplied a title.
		if(this.getTitle()==null)
			this.setTitle(object.getString("key_name"));
		
		//id 默认赋值
		this.setId(object.getInt("id"));
		if(object.has("review_state_id"))
			this.setReviewState(object.getString("review_state_id"));
		
		if(object.has("_off_line")){
			this.setOffLine(object.getBoolean("_off_line"));
		}
		if(object.has("_dirty")){
			int dirty = object.getInt("_dirty");
			// Only a _dirty value of 1 marks the entity dirty; any other value leaves the earlier
			// setting, which is false by default.
			if(dirty==1)	
				this.setIsDirty(true);
		}
		
		return this;
	}
}
