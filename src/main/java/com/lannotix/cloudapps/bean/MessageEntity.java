/*
 * Plain data holder for one message: integer sender and receiver ids in from and to, the text in
 * content, and createTime kept as a string.
 */
package com.lannotix.cloudapps.bean;

public class MessageEntity {

	private Integer from;
	private Integer to;
	private String content;
	/**
	 * Stored exactly as given; nothing here parses or checks its format.
	 */
	private String createTime;
	
	public MessageEntity()
	{}
	
	public Integer getFrom() {
		return from;
	}
	public void setFrom(Integer from) {
		this.from = from;
	}
	public Integer getTo() {
		return to;
	}
	public void setTo(Integer to) {
		this.to = to;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
