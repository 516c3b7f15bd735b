/*
 * Bundles a package id, an issue id, a local path and a download path. All four are set only by
 * the constructor and have no setters, so they stay fixed afterwards.
 */
package com.alrefen.imcreader.data;

/**
 * PagePackage representation class
 */
public class PagePackage{
	
	private Long packageId;
	private Long issueId;
	private String localPath;
	private String downloadPath;

	public PagePackage(Long pId, Long iId, String lPath, String dPath){
		this.packageId = pId;
		this.issueId = iId;
		this.localPath = lPath;
		this.downloadPath = dPath;
	}

	public Long getPackageId(){
		return this.packageId;
	}

	public Long getIssueId(){
		return this.issueId;
	}

	public String getLocalPath(){
		return this.localPath;
	}

	public String getDownloadPath(){
		return this.downloadPath;
	}
}
