/*
 * Carries one app-update record as plain fields, each with a getter and setter; nothing here
 * checks or derives a value.
 */
package com.garrevan.base.domain;

public class AppVersion {
	private int versionCode;
	/**
	 * Strings start as null and the int fields as 0, so a record read before its setters run
	 * yields null text and zero codes.
	 */
	private String version = null;
	private String note = null;
	private int force;//强迫更新
	private String downloadUrl = null;
	private String md5 = null;
	/**
	 * Starts false; its getter is named findNewVersion() rather than following the get/is pattern
	 * of the other accessors.
	 */
	private boolean findNewVersion = false;

	public boolean findNewVersion() {
		return findNewVersion;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public int getForce() {
		return force;
	}

	public String getMd5() {
		return md5;
	}

	public String getNote() {
		return note;
	}

	public String getVersion() {
		return version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setFindNewVersion(boolean findNewVersion) {
		this.findNewVersion = findNewVersion;
	}

	public void setForce(int force) {
		this.force = force;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
