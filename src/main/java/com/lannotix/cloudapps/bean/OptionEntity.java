/*
 * Holds one name and value pair as strings, with plain accessors and no defaults beyond null.
 */
package com.lannotix.cloudapps.bean;

public class OptionEntity {

	private String optionName;
	private String optionValue;
	
	public OptionEntity()
	{}
	
	public String getOptionName() {
		return optionName;
	}
	public void setOptionName(String optionName) {
		this.optionName = optionName;
	}
	public String getOptionValue() {
		return optionValue;
	}
	public void setOptionValue(String optionValue) {
		this.optionValue = optionValue;
	}
}
