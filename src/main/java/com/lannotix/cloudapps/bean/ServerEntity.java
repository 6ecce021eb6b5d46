/*
 * Holds one server's type, host, port and path, built either from explicit values or from a JSON
 * object, and formats them as plain http URLs. toUrl always joins host, port and path. toVisitUrl
 * reads visit_port and visit_path from the kept JSON when the object was built from JSON, and
 * otherwise uses vport and path.
 */
package com.lannotix.cloudapps.bean;

import com.lannotix.cloudapps.uitl.CloudJsonObject;

public class ServerEntity {
	private String type;
	private String host;
	private Integer port;
	private Integer vport;
	private String path;
	private CloudJsonObject json;

	public ServerEntity(String type, String host, Integer port, String path) {
		this.type = type;
		this.host = host;
		this.port = port;
		this.path = path;
	}
	
	public ServerEntity(String type, String host, Integer port, Integer vport, String path) {
		this.type = type;
		this.host = host;
		this.port = port;
		this.vport = vport;
		this.path = path;
	}

	public ServerEntity(CloudJsonObject json) {
		this.type = json.getString("type");
		this.host = json.getString("host");
		this.port = json.getInteger("port", 8080);
		this.path = json.getString("path");
		
		// The JSON is kept only so toVisitUrl can read visit_port and visit_path later; this
		// constructor never sets vport.
		this.json = json;
	}
	
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the port
	 */
	public Integer getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public Integer getVport() {
		return vport;
	}

	public void setVport(Integer vport) {
		this.vport = vport;
	}

	public String toUrl(){
		return String.format("http://%s:%s%s", host, port, path);
	}
	
	public String toVisitUrl(){
		// When JSON is present, the vport and path fields are ignored even if they were changed
		// through setters.
		if(json != null)
			return String.format("http://%s:%s%s", host, json.getString("visit_port"), json.getString("visit_path"));
		else
			return String.format("http://%s:%s%s", host, this.vport, path);
	}
}
