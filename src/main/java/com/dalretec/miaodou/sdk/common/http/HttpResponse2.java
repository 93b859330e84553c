/*
 * Holds an HTTP response: public status code and charset fields, and a body set through setContent
 * and read through getBody.
 */
package com.dalretec.miaodou.sdk.common.http;

/**
 * HTTP响应: 状态码、字符集和响应内容
 */
public class HttpResponse2 {
	public int statusCode;
	public String charset;
	private String body;

	public void setContent(String content) {
		this.body = content;
	}

	public String getBody() {
		return body;
	}
}
