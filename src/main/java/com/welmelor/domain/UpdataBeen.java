/*
 * Holds the version, description and download URL fields; describe has a setter but no getter, so
 * only version and URL can be read.
 */
package com.welmelor.domain;

/**
 * 服务器上的版本信息
 */
public class UpdataBeen {
	private String version;
	private String describe;
	private String URL;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}
}
