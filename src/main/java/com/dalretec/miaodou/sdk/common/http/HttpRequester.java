/*
 * Sends HTTP GET and POST requests through a DefaultHttpClient built fresh for each request,
 * routing through the system default proxy read at construction and applying fixed connect and
 * read timeouts. get and post call executeAndParse, which calls execute to build the URL, headers
 * and body and run the request, then turns the raw response into an HttpResponse2. That step takes
 * the charset from Content-Type, unwraps gzip and reads the body as text. The httpClient field is
 * shared state: execute replaces it on every request and executeAndParse always shuts its
 * connection manager down afterwards, so one instance should not run requests concurrently.
 */
package com.dalretec.miaodou.sdk.common.http;

import android.content.Context;
import android.net.Proxy;
import android.net.Uri;
import android.os.PowerManager;

import com.dalretec.miaodou.sdk.common.util.MDLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.BufferOverflowException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 对DefaultHttpClient的简单封装.暂时只封装了GET/POST方法
 * 
 */
public final class HttpRequester {

	/** 系统默认代理 */
	private HttpHost proxyHost = null;

	/** 默认的http客户端 */
	private DefaultHttpClient httpClient;

	/**
	 * When non-null, get checks the screen state through it and stops retrying while the screen is
	 * off.
	 */
	private Context context = null;

	/** 链接超时时间,单位毫秒 */
	private int connectTimeout = 5000;
	/** 请求超时时间,单位毫秒 */
	private int socketTimeout = 3000;
	private String tag = getClass().getSimpleName();

	/**
	 * The proxy is read only here, so later changes to the system proxy do not affect this
	 * instance.
	 */
	public HttpRequester() {
		httpClient = null;

		// getDefaultHost gives null when no proxy is configured, which leaves proxyHost null and
		// requests go direct.
		String proxyHostStr = Proxy.getDefaultHost();

		if (proxyHostStr != null) {
			int port = Proxy.getDefaultPort();
			proxyHost = new HttpHost(proxyHostStr, port);
		} else {
			proxyHost = null;
		}
	}

	/**
	 * Closes the connections of the client most recently created by execute; the empty catch also
	 * absorbs the case where no request has run yet and httpClient is still null.
	 */
	public void shutdown() {
		try {
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
		}
	}

	/**
	 * 发送HTTP Get
	 */
	public HttpResponse2 get(String url, Map<String, String> param, Map<String, String> header) {
		// Holds the result of the latest attempt, which is returned if every attempt fails.
		HttpResponse2 response = null;

		// Up to four attempts (iCount 0 to 3), ending at the first status 200; an exception, a
		// null result or any other status leads to another attempt, and after the fourth the last
		// result is returned, possibly null or non-200.
		for (int iCount = 0; iCount <= 3; iCount++) {
			try {
				response = (HttpResponse2) executeAndParse(url, 0, param, header, null, 1);
			} catch (Exception x) {
				MDLog.verbose(tag, "send get error = " + x.getMessage());
				response = null;
			}

			if (response != null && response.statusCode == 200) {
				break;
			} else {

				// With a context set, a screen that is off (or no PowerManager) ends retrying at
				// once and returns the last result as is.
				if (null != context) {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					if (null == pm || false == pm.isScreenOn()) {
						MDLog.verbose(tag, "screen off");
						return response;
					}
				}

				MDLog.verbose(tag, "iCount = " + (iCount + 1));
			}
		}

		return response;
	}

	/**
	 * 发送HTTP Post
	 */
	public HttpResponse2 post(String url, Map<String, String> header, String content) {
		// A missing map is replaced so Content-Type can be added; a map supplied by the caller is
		// modified in place.
		if (null == header) {
			header = new HashMap<String, String>();
		}

		try {
			// Overwrites any Content-Type the caller supplied.
			header.put("Content-Type", "application/x-www-form-urlencoded");

			// A single attempt with no retry; direct 1 makes the result an HttpResponse2, and any
			// exception, including a failed cast, gives null.
			return (HttpResponse2) executeAndParse(url, 1, null, header, content, 1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 执行HTTP方法,direct非0时返回响应对象,否则返回cookie列表
	 * 
	 * @param method
	 *            Http方法,0为GET,1为POST
	 */
	private Object execute(String url, int method, Map<String, String> param, Map<String, String> header,
			String content, int direct) {

		// Creating a new client per request and storing it in the field lets shutdown in
		// executeAndParse close exactly this request's connections; a creation failure gives null.
		try {
			// 设置为默认参数进行构造
			httpClient = HttpClientFactory.create();
		} catch (Exception e) {
			return null;
		}

		// 如果有系统代理,设置系统代理.
		try {
			if (proxyHost != null) {
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
			}
		} catch (Exception e) {
		}

		// 设置HTTP连接超时.
		try {
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout);
		} catch (Exception e) {
		}

		try {

			// The query string is built only for GET and param is ignored for POST. Example: {a:"x
			// y", b:null} gives "?a=x+y&b=" in map iteration order. A "?" is always prepended, so
			// url must not already carry a query.
			if (null != param) {
				if (0 == method) {
					StringBuffer paramBuffer = new StringBuffer(256);

					int iCount = 0;
					for (String key : param.keySet()) {

						if (0 == iCount) {
							paramBuffer.append("?");
						} else {
							paramBuffer.append("&");
						}

						paramBuffer.append(key).append("=");

						if (null != param.get(key)) {
							paramBuffer.append(URLEncoder.encode(param.get(key), "UTF-8"));
						}

						iCount++;
					}

					url = url + paramBuffer.toString();
				}
			}

			Uri uri = Uri.parse(url);

			// uri.getPort is -1 when the URL has no explicit port, and HttpHost then uses the
			// scheme's default port.
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			HttpResponse httpResponse = null;

			HttpGet getMethod = null;

			HttpPost postMethod = null;

			if (1 == method) {
				postMethod = new HttpPost(url);

				// Null header values are sent as empty strings rather than skipped.
				if (header != null) {
					for (String key : header.keySet()) {
						String value = header.get(key);
						if (value == null)
							postMethod.addHeader(key, "");
						else {
							postMethod.addHeader(key, value);
						}
					}
				}

				// The body is encoded as UTF-8; its declared content type comes only from the
				// header map.
				if (null != content) {
					StringEntity entity = new StringEntity(content, "UTF-8");

					postMethod.setEntity(entity);
				}

				// Every execution error, including connect timeouts and unknown hosts, is caught
				// here and becomes a null response, so it reaches the caller as a null result
				// rather than as an exception.
				try {
					httpResponse = httpClient.execute(host, postMethod);
				} catch (Exception e) {
					httpResponse = null;
					MDLog.info(tag, "API_HTTP_UNKNOWNHOST");
				}
			} else if (0 == method) {
				getMethod = new HttpGet(url);

				if (header != null) {
					for (String key : header.keySet()) {
						String value = header.get(key);

						if (value == null)
							getMethod.addHeader(key, "");
						else {
							getMethod.addHeader(key, value);
						}
					}
				}

				try {
					httpResponse = httpClient.execute(host, getMethod);
				} catch (Exception e) {
					httpResponse = null;
					MDLog.error(tag, "API_HTTP_UNKNOWNHOST ");
				}
			} else {
				// Method codes other than 0 and 1 give null.
				return null;
			}

			if (null == httpResponse) {
				MDLog.error(tag, "API_HTTP_TIMEOUT ");
				return null;
			} else {
				// With direct non-zero the raw response is returned with its entity still unread,
				// so the caller must consume it before the client is shut down. With direct 0 the
				// cookie list is returned only on status 200.
				if (0 != direct) {
					return httpResponse;
				} else {
					if (httpResponse.getStatusLine().getStatusCode() != 200) {

						return null;
					}
					CookieStore store = httpClient.getCookieStore();
					if (store == null) {

						return null;
					}

					return store.getCookies();
				}
			}
		} catch (Exception e) {
			// Any other failure, such as a malformed URL or an encoding error, is printed and
			// falls through to null.
			e.printStackTrace();
		}

		return null;
	}

	private Object executeAndParse(String url, int method, Map<String, String> param, Map<String, String> header,
			String content, int direct) {
		HttpResponse2 httpResponse2 = null;

		try {

			// Returns execute's cookie list or null as it is; the finally block still shuts the
			// client down afterwards.
			if (0 == direct) {
				return execute(url, method, param, header, content, direct);
			} else {
				Object object = execute(url, method, param, header, content, direct);

				// A null from execute gives null, not an HttpResponse2 with status -1.
				if (object == null) {
					return null;
				}

				HttpResponse httpResponse = (HttpResponse) object;
				httpResponse2 = new HttpResponse2();

				// The charset comes from the first Content-Type element. Example: "text/html;
				// charset=GBK" gives "GBK", while "application/json" or no header at all gives
				// "UTF-8".
				Header contentTypeHeader = httpResponse.getEntity().getContentType();

				if (contentTypeHeader == null) {
					httpResponse2.charset = "UTF-8";
				} else {
					HeaderElement[] ces = contentTypeHeader.getElements();
					if (ces != null && ces.length > 0) {

						NameValuePair value = ces[0].getParameterByName("charset");
						if (value != null) {
							httpResponse2.charset = value.getValue();
						} else
							httpResponse2.charset = "UTF-8";
					} else
						httpResponse2.charset = "UTF-8";

				}

				httpResponse2.statusCode = httpResponse.getStatusLine().getStatusCode();

				MDLog.verbose(tag, "responser.code = " + httpResponse2.statusCode);

				// 将返回流读取为字符串
				InputStream is = httpResponse.getEntity().getContent();

				Header contentEncoding = httpResponse.getEntity().getContentEncoding();
				// The gzip check ignores case, and the entity is decompressed here as it is read.
				if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
					is = new GZIPInputStream(is);
				}

				StringBuffer sb = new StringBuffer(4096);
				BufferedReader br = new BufferedReader(new InputStreamReader(is, httpResponse2.charset));
				String resultString;
				try {
					// Each line is trimmed and the lines are joined without separators, so "a\n
					// b" becomes "ab".
					while ((resultString = br.readLine()) != null) {
						sb.append(resultString.trim());
					}
				} catch (BufferOverflowException x) {
					MDLog.error(tag, "API_HTTP_BUFFER_READ_EXCEPTION ");
				}

				httpResponse2.setContent(sb.toString());

				sb = null;

				try {
					br.close();

				} catch (Exception e) {
					MDLog.error(tag, "API_HTTP_BUFFER_READ_EXCEPTION ");
				}
				try {
					is.close();
				} catch (Exception x) {
				}
			}

		} catch (ConnectTimeoutException connException) {
			// Timeouts and other errors while reading the body leave content unset and mark
			// statusCode -1 on the partly built result; errors before it exists give null.
			MDLog.verbose(tag, "connException = " + connException.getMessage());
			MDLog.error(tag, "API_HTTP_TIMEOUT ");
			if (httpResponse2 != null) {
				httpResponse2.statusCode = -1;
			}
		} catch (SocketTimeoutException readException) {
			MDLog.verbose(tag, "readException = " + readException.getMessage());
			MDLog.error(tag, "API_HTTP_TIMEOUT ");
			if (httpResponse2 != null) {
				httpResponse2.statusCode = -1;
			}
		} catch (Exception x) {
			MDLog.verbose(tag, "send error = " + x.getMessage());
			if (httpResponse2 != null) {
				httpResponse2.statusCode = -1;
			}
		} finally {
			// Shutdown runs after the body has been fully read or has failed, which is why the
			// body must be read inside this method.
			shutdown();
		}

		// Only reached for direct 0 when an exception occurred.
		if (0 == direct) {
			return null;
		}

		return httpResponse2;
	}

}
