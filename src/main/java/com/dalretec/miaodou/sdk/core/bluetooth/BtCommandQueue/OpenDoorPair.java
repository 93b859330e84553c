/*
 * Bundles one door-open request: a device address, the virtual key to use, and a growing list of
 * Comment statistic records. Each initCommon call appends one Comment, and getLastComment returns
 * the newest. The opendoorid is the wall-clock millisecond time at construction, written as a
 * decimal string.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.ArrayList;
import java.util.List;

public class OpenDoorPair {

	private String opendoorid;
	private String address;
	private MDVirtualKey virtualKey;
	private List<Comment> comments;

	public OpenDoorPair(String device, MDVirtualKey key){
		this.address = device;
		this.virtualKey = key;
		comments = new ArrayList<>();
		opendoorid = "" + System.currentTimeMillis();
	}

	public String getAddress(){
		return address;
	}

	public MDVirtualKey getK() {
		return virtualKey;
	}

	/**
	 * Returns the live list, not a copy, so changes made by a caller alter this pair's records.
	 * getComment returns the same list.
	 */
	public List<Comment> getComments() {
		return comments;
	}

	@Override
	public String toString() {
		// Reads a field of the key, so it requires the pair to have been built with a non-null
		// key.
		return "OpenDoorPair [device=" + address + ", k=" + virtualKey.server_ssid + "]";
	}
	 
	public List<Comment> getComment(){
		return comments;
	}
	public String getOpendoorid(){
		return opendoorid;
	}
	
	public void initCommon() {
		Comment comment = new Comment();
		comments.add(comment);
	}
	/**
	 * 获取当前评价对象
	 */
	public Comment getLastComment() {
		// Returns null until initCommon has been called at least once.
		if (comments != null && comments.size() >=1) {
			return comments.get(comments.size() -1);
		}
		return null;
	}
}
