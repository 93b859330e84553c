/*
 * Each call builds a new DefaultHttpClient with library defaults; no client is shared or cached.
 */
package com.dalretec.miaodou.sdk.common.http;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 创建默认参数的http客户端
 */
public class HttpClientFactory {
	public static DefaultHttpClient create() {
		return new DefaultHttpClient();
	}
}
