/*
 * Holds the statistics for one door-open attempt. It records the connection, service discovery and
 * key exchange timings, success flags and error text, plus a retry count and an open-door id. All
 * of these are kept as strings that start as "0" or "" until a setter replaces them. toString
 * joins them into one semicolon-separated line.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue;

public class Comment {
	/**
	 * Stays 0 until setId is called, and is always the first field printed by toString.
	 */
	private long id;
	private long createtime;

	public long getCreatetime() {
		return createtime;
	}
	public Comment (){
		// System.nanoTime is a monotonic counter, not wall-clock time, so this value only means
		// something when compared with other nanoTime readings in the same process.
		createtime = System.nanoTime();
	}

	//----很多日志相关统计
	private String atime = String.valueOf(0);

	public String getAtime() {
		return atime;
	}

	public void setAtime(String atime) {
		this.atime = atime;
	}
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	private String opendoorid = String.valueOf(0);

	public String getOpendoorid() {
		return opendoorid;
	}

	public void setOpendoorid(String opendoorid) {
		this.opendoorid = opendoorid;
	}

	/**
	 * 连接重试次数
	 */
	private String retrynum = String.valueOf(0);

	public String getRetrynum() {
		return retrynum;
	}

	public void setRetrynum(String retrynum) {
		this.retrynum = retrynum;
	}
	/**
	 * 连接时间
	 */
	private String octime = String.valueOf(0);

	public String getOctime() {
		return octime;
	}

	public void setOctime(String octime) {
		this.octime = octime;
	}

	/**
	 * 连接是否成功
	 */
	private String ocsucc = "0";

	public String getOcsucc() {
		return ocsucc;
	}

	public void setOcsucc(String ocsucc) {
		this.ocsucc = ocsucc;
	}

	/**
	 * 连接报错
	 */
	private String ocerr = "";

	public String getOcerr() {
		return ocerr;
	}

	public void setOcerr(String ocerr) {
		this.ocerr = ocerr;
	}
	/**
	 * 服务发现时间
	 */
	private String owtime = String.valueOf(0);

	public String getOwtime() {
		return owtime;
	}

	public void setOwtime(String owtime) {
		this.owtime = owtime;
	}

	/**
	 * 服务发现是否成功
	 */
	private String owsucc = "0";

	public String getOwsucc() {
		return owsucc;
	}

	public void setOwsucc(String owsucc) {
		this.owsucc = owsucc;
	}

	/**
	 * 服务发现报错
	 */
	private String owerr = "";

	public String getOwerr() {
		return owerr;
	}

	public void setOwerr(String owerr) {
		this.owerr = owerr;
	}
	/**
	 * 密钥交换时间
	 */
	private String ortime = String.valueOf(0);

	public String getOrtime() {
		return ortime;
	}

	public void setOrtime(String ortime) {
		this.ortime = ortime;
	}

	/**
	 * 密钥交换是否成功
	 */
	private String orsucc = "0";

	public String getOrsucc() {
		return orsucc;
	}

	public void setOrsucc(String orsucc) {
		this.orsucc = orsucc;
	}
	/**
	 * 密钥交换报错
	 */
	private String orerr = "";

	public String getOrerr() {
		return orerr;
	}

	public void setOrerr(String orerr) {
		this.orerr = orerr;
	}
	private String comment = "";

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String toString(){
		// The fields are printed in a fixed order that differs from their declaration order, so
		// anything parsing this line depends on position. Every value, the last included, is
		// followed by ";". A freshly built record with id 0 prints "0;;;0;0;0;;0;0;;0;0;0;0;".
		// Values are inserted as they are, without escaping.
		return id  + ";"
				+ comment  + ";"
				+ ocerr + ";"
				+ ocsucc + ";"
				+  octime + ";"
				+  opendoorid + ";"
				+  orerr + ";"
				+  orsucc + ";"
				+  ortime + ";"
				+  owerr + ";"
				+  owsucc + ";"
				+  owtime + ";"
				+  retrynum + ";"
				+  atime + ";";
	}
}
