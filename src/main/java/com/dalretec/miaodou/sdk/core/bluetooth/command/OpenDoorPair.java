/*
 * Holds one open-door request: the target device string, the virtual key, a creation timestamp and
 * a growing list of OpenDoorRecord attempts, of which only the most recent is ever read back.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.command;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.ArrayList;
import java.util.List;

public class OpenDoorPair {
	
	private String device;
	private MDVirtualKey virtualKey;
	/**
	 * Set once in the constructor to the epoch milliseconds written as a decimal string.
	 */
	private String timestamp;

	public String getDevice() {
		return device;
	}

	private List<OpenDoorRecord> records;
	
	public OpenDoorPair(String device,MDVirtualKey key) {
		super();
		this.device = device;
		this.virtualKey = key;
        this.records = new ArrayList<OpenDoorRecord>();
        this.timestamp = System.currentTimeMillis() + "";
	}
	
	public String toString(){
		return "OpenDoorPair [device=" + device
				+ ", k="
				+ virtualKey.server_ssid + "]";
	}
	
	public void addRecord(){
		OpenDoorRecord r = new OpenDoorRecord();
		this.records.add(r);
	}
	
	/**
	 * Returns null until addRecord has run; after two addRecord calls it returns the second
	 * record.
	 */
	public OpenDoorRecord getLastRecord(){
		if(this.records == null || this.records.size() < 1){
			return null;
		}
		return this.records.get(this.records.size() - 1);
	}

}
