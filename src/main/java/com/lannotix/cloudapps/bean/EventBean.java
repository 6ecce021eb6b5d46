/*
 * Represents one contact action as a numeric type from the constants below, plus an optional value
 * that some of its labels display. A static helper builds menu labels for a list of these actions.
 */
package com.lannotix.cloudapps.bean;

import java.util.ArrayList;
import java.util.List;

public class EventBean {

	public static final int CALL = 1;
	public static final int SMS = 2;
	public static final int EMAIL = 3;
	public static final int MSG = 4;
	public static final int SHOW_MSG = 5;
	public static final int REMARK = 6;
	public static final int PHOTO = 7;
	
	
	
	
	/**
	 * Expected to hold one of the type constants; the one-argument constructor leaves value null.
	 */
	private int type;
	private String value;
	
	public EventBean(int type,String value)
	{
		this.type = type;
		this.value = value;
	}
	public EventBean(int type)
	{
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Builds one Chinese label per event, in list order. Only CALL, SMS and EMAIL append the
	 * value. A type outside 1 to 7 adds no entry, so the array is then shorter than the list.
	 */
	public static String[] getTitles(List<EventBean> list) {
		List<String> s = new ArrayList<String>();
        for (EventBean action:list) 
        {
        	if(action.getType() == EventBean.CALL)
        		s.add("打电话 "+action.getValue());
        	else if(action.getType() == EventBean.SMS)
        		s.add("发短信 "+action.getValue());
        	else if(action.getType() == EventBean.EMAIL)
        		s.add("发邮件 "+action.getValue());
        	else if(action.getType() == EventBean.MSG)
        		s.add("发消息 ");
        	else if(action.getType() == EventBean.SHOW_MSG)
        		s.add("历史消息 ");
        	else if(action.getType() == EventBean.REMARK)
        		s.add("添加备注");
        	else if(action.getType() == EventBean.PHOTO)
        		s.add("拍照签到");
        }
        return s.toArray(new String[0]);
   }
}
