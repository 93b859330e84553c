/*
 * Records one door-opening attempt: it captures System.nanoTime at construction and keeps text
 * fields that default to "0" or empty, printed by toString as one semicolon-separated line.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.command;

public class OpenDoorRecord {
	
	/**
	 * nanoTime only measures elapsed intervals within this process; it is not a wall-clock time.
	 */
	private long startNanos;
	private long sequence ;
	
	public long getStartNanos() {
		return startNanos;
	}

	public OpenDoorRecord(){
		super();
		this.startNanos=System.nanoTime();
	}
	
	/**
	 * Text defaults mean toString prints no "null" unless a setter is passed null.
	 */
	private String device ="";
	private String command="" ;
	private String state="0" ;
	private String errorCode=""+0 ;
	private String attempts=""+0;
	private String message="" ;
	private String step="0" ;
	private String timeout="" + 0;
	private String token="";
	private String flag="0";
	private String sequenceNo =""+0;
	private String retryCount=""+0;
	private String extra = ""+0;

	public void setExtra(String extra){
		this.extra = extra;
	}

	public void setDevice(String device){
		this.device = device;
	}
	
	/**
	 * Field order is fixed and every field, the last included, is followed by ";". A fresh record
	 * after setDevice("A") prints "0;A;;0;0;0;;0;0;;0;0;0;0;".
	 */
	public String toString(){
		String split = ";";
		StringBuilder sb = new StringBuilder();
		sb.append(sequence).append(split);
		sb.append(device).append(split);
		sb.append(command).append(split);
		sb.append(state).append(split);
		sb.append(errorCode).append(split);
		sb.append(attempts).append(split);
		sb.append(message).append(split);

		sb.append(step).append(split);
		sb.append(timeout).append(split);
		sb.append(token).append(split);
		sb.append(flag).append(split);
		sb.append(sequenceNo).append(split);
		sb.append(retryCount).append(split);
		sb.append(extra).append(split);
		return sb.toString();
	}
}
