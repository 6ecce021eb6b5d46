/*
 * Plain data holder for an event record: an id, a key name and a field name, an optional integer
 * range in minValue and maxValue, and three Boolean flags. Every property is read and written
 * through its own getter and setter, with no checks.
 */
package com.lannotix.cloudapps.bean;

public class EventEntity {

	private String id;
	private String keyName;
	private String fieldName;
	private Integer minValue;
	private Integer maxValue;
	/**
	 * The three flags start as false rather than null, so their getters return false until a
	 * setter runs; the setters still accept null. minValue and maxValue have no default and stay
	 * null until set.
	 */
	private Boolean needHandler = false;
	private Boolean needRemark = false;
	private Boolean reload = false;
	
	public EventEntity()
	{}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getKeyName() {
		return keyName;
	}
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public Integer getMinValue() {
		return minValue;
	}
	public void setMinValue(Integer minValue) {
		this.minValue = minValue;
	}
	public Integer getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(Integer maxValue) {
		this.maxValue = maxValue;
	}
	public Boolean getNeedHandler() {
		return needHandler;
	}
	public void setNeedHandler(Boolean needHandler) {
		this.needHandler = needHandler;
	}
	public Boolean getNeedRemark() {
		return needRemark;
	}
	public void setNeedRemark(Boolean needRemark) {
		this.needRemark = needRemark;
	}
	public Boolean getReload() {
		return reload;
	}
	public void setReload(Boolean reload) {
		this.reload = reload;
	}
}
