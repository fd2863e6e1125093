/*
 * A serializable snapshot of a UI location: an activity name, a page, a position and a povOpen
 * flag, all set by the constructor. It also carries a loaded flag that only its setter changes.
 */
package com.valrofen.android.managers.utils;

import java.io.Serializable;

public class EMSAppState implements Serializable {
	/**
	 * A fixed id keeps snapshots written earlier readable after compatible edits; changing it
	 * makes those snapshots fail to deserialize.
	 */
	static final long serialVersionUID = 139123614898171372L;
	private String activity;
	/**
	 * These are boxed types, so they can be null; callers that unbox them must check first.
	 */
	private Integer page;
	private Integer position;
	private Boolean povOpen;
	/**
	 * The constructor does not set this, so every new snapshot starts with it false.
	 */
	private boolean loaded = false;

	public boolean isLoaded() {
		return loaded;
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	public String getActivity() {
		return activity;
	}
	public void setActivity(String activity) {
		this.activity = activity;
	}
	public Integer getPage() {
		return page;
	}
	public void setPage(Integer page) {
		this.page = page;
	}
	public Integer getPosition() {
		return position;
	}
	public void setPosition(Integer position) {
		this.position = position;
	}
	public Boolean getPovOpen() {
		return povOpen;
	}
	public void setPovOpen(Boolean povOpen) {
		this.povOpen = povOpen;
	}
	
	public EMSAppState(String activity, Integer page, Integer position, Boolean povOpen) {
		this.activity = activity;
		this.page = page;
		this.position = position;
		this.povOpen = povOpen;
	}
}
