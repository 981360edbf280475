/*
 * Holds one alias entry: persona id, package, class, label and a release mark string. In the shown
 * code the mark is "NO", "YES" or "FIELD_NOT_ADDED". Package and class have setters so an entry
 * can be repointed, while persona id and label are fixed at construction.
 */
package com.samsung.knox.rcp.components.remoteshortcut;

public class ActivityMapInfo {
	private int mPersonaId;
	private String mPackageName;
	private String mClassName;
	private String mLable;
	private String markForRelease;

	public String getMarkedForRelease() {
		return markForRelease;
	}

	public void setMarkedForRelease(String markForRelease) {
		this.markForRelease = markForRelease;
	}

	public String getLable() {
		return mLable;
	}

	public int getPersonaId() {
		return mPersonaId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String mPackageName) {
		this.mPackageName = mPackageName;
	}

	public String getClassName() {
		return mClassName;
	}

	public void setClassName(String mClassName) {
		this.mClassName = mClassName;
	}

	/**
	 * Package-private, so only classes in this package create entries.
	 */
	ActivityMapInfo(int personaId, String packageName, String className,
			String lable, String markedForRelease) {
		mPersonaId = personaId;
		mPackageName = packageName;
		mClassName = className;
		mLable = lable;
		markForRelease = markedForRelease;
	}

}
