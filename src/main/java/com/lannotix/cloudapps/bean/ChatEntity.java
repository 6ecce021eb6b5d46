/*
 * Keeps one conversation in memory: the other party's details, the loaded messages, an unread
 * count and the text of the newest message. addMessage appends a message and persists it through
 * MessageUtil. loadMessage asks MessageUtil to fill this chat from storage and then refreshes the
 * last message text.
 */
package com.lannotix.cloudapps.bean;

import android.content.Context;

import com.lannotix.cloudapps.uitl.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatEntity {

	private String face;
	private String department;
	private int fromId = 0;
	private String fromName;
	private int unread = 0;
	private boolean loadAll = false;
	private List<MessageEntity> messageList = new ArrayList<MessageEntity>();
	/**
	 * Set to the creation time, and moved to the current time by each addMessage call.
	 */
	private Date freshTime = new Date();
	private String lastMessage;
	public Integer historyId;
	
	public ChatEntity()
	{}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public List<MessageEntity> getMessageList() {
		return messageList;
	}

	public void setMessageList(List<MessageEntity> messageList) {
		this.messageList = messageList;
	}
	
	public Date getFreshTime() {
		return freshTime;
	}

	public void setFreshTime(Date freshTime) {
		this.freshTime = freshTime;
	}

	public void addMessage(Context ctx,MessageEntity msg)
	{
		this.freshTime = new Date();
		this.lastMessage = msg.getContent();
		this.messageList.add(msg);
		// Only messages whose sender equals fromId, the other party, raise the unread count; the
		// user's own messages leave it unchanged.
		if(msg.getFrom() == this.fromId)
		{
			this.unread +=1;
		}
		
		// 保存聊天记录
		MessageUtil.SaveMessage(ctx, msg);
		
	}
	
	public void loadMessage(Context ctx)
	{
		MessageUtil.ListMessage(ctx,this);	
		// Guards the index: with no stored messages lastMessage keeps its previous value, so
		// getLastMessage may still return the placeholder.
		if(this.messageList.size()>0)
			this.lastMessage = this.messageList.get(this.messageList.size() - 1).getContent();
	}

	public String getLastMessage() {
		// An unset last message is shown as the placeholder text instead of null.
		if(this.lastMessage==null)
			return "<未联系>";
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
	
	public boolean isLoadAll() {
		return loadAll;
	}

	public void setLoadAll(boolean loadAll) {
		this.loadAll = loadAll;
	}
	
}
