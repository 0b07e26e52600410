/*
 * Plain holder for one download's id, source URL and progress percentage.
 */
package com.valranex.download;

public class DownloadState {

	public String id;
	public String url;
	public double per;

	public DownloadState(String id, String url) {
		this.id = id;
		this.url = url;
	}
}
