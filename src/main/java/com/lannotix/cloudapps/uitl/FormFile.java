/*
 * Describes one file queued for upload: a disk file or an in-memory byte array, with the form
 * parameter name it is sent under, an optional FieldEntity, and its upload progress and state.
 * Every constructor starts in StateWaiting. Callers move the state through the five constants with
 * setState, and getStateName and getStateColor turn the current state into a display label and
 * colour.
 */
package com.lannotix.cloudapps.uitl;

import android.graphics.Color;

import com.lannotix.cloudapps.bean.FieldEntity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传文件封装
 * 
 */
public class FormFile {
	/**
	 * The five upload states; getStateName and getStateColor recognise only these values.
	 */
	public static final int StateWaiting = 1;
	public static final int StateUploading = 2;
	public static final int StateCached = 3;
	public static final int StateSuccess = 4;
	public static final int StateFail = 5;
	private String createTime;
	private int state;
	private String filname;
	private byte[] data;
	private File file;
	private Integer progress=0;
	private boolean uploadFail=false;
	private String parameterName;
	/**
	 * Public flag, true by default; nothing in this class reads it.
	 */
	public boolean cache = true;
	private FieldEntity field;

	/**
	 * The path string is wrapped in a File, and filname keeps only its last name component.
	 */
	public FormFile(String filname) {
		parameterName = "filename";
		this.file = new File(filname);
		this.state = StateWaiting;
		this.filname=file.getName(); 
	}
	
	public FormFile(File file) {
		parameterName = "filename";
		this.file = file;
		this.state = StateWaiting;
		this.filname=file.getName(); 
	}
	
	public FormFile(File file,FieldEntity field) {
		this.field = field;
		parameterName = "filename";
		this.file = file;
		this.state = StateWaiting;
		this.filname=file.getName(); 
	}

	/**
	 * Byte-array form: file stays null, so getFile returns null and getFileEntity throws
	 * NullPointerException for objects built this way.
	 */
	public FormFile(String filname, byte[] data, String parameterName,
			String contentType) {
		this.data = data;
		this.filname = filname; 
		this.parameterName = parameterName; 
		this.state = StateWaiting;
	}	
	
	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isUploadFail() {
		return uploadFail;
	}

	public void setUploadFail(boolean uploadFail) {
		this.uploadFail = uploadFail;
	}
	
	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public File getFile() {
		return file;
	}

	public FieldEntity getField()
	{
		return field;
	}
	
	public byte[] getData() {
		return data;
	}

	public String getFilname() {
		return filname;
	}

	public void setFilname(String filname) {
		this.filname = filname;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	/**
	 * Reports the disk file's name and its size in kilobytes as a decimal string; a 2048-byte file
	 * gives "2.0".
	 */
	public Map<String, String> getFileEntity()
	{
		Map<String, String> entity = new HashMap<String,String>();
		entity.put("key_name", file.getName());
		entity.put("file_size", String.valueOf(file.length()*1.0/1024.));
		return entity;
	}
	/**
	 * Labels read waiting, uploading, cached locally, upload succeeded and upload failed; an
	 * unknown state gives "".
	 */
	public String getStateName() {
		String value="";
		switch (state) {
		case StateWaiting:
			value="等待上传";
			break;
		case StateUploading:
			value="上传中";
			break;
		case StateCached:
			value="本地缓存";
			break;
		case StateSuccess:
			value="上传成功";
			break;
		case StateFail:
			value="上传失败";
			break;
		}		
		return value;
	}	

	/**
	 * Unknown states fall back to black, the same as waiting.
	 */
	public int getStateColor() {
		int value=Color.BLACK;
		switch (state) {
		case StateWaiting:
			value= Color.BLACK;
			break;
		case StateUploading:
			value=Color.rgb(255, 100, 0);
			break;
		case StateCached:
			value=Color.BLUE;
			break;
		case StateSuccess:
			value=Color.rgb(0, 100, 0);
			break;
		case StateFail:
			value=Color.RED;
			break;
		}		
		return value;
	}
}
