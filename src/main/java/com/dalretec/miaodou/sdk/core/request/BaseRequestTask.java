/*
 * Runs an HTTP call as an AsyncTask. doInBackground builds parameters with the subclass's
 * buildParams, form-encodes them, sends them with HttpRequester using getUrl and getMethod, and
 * parses the body as JSON. onPostExecute passes the resulting JSONObject to onResult and then
 * handleResponse on the main thread. Subclasses supply the URL, a method code (0 for GET, 1 for
 * POST) and the parameters, and override handleResponse to act on the reply. Network, encoding and
 * JSON failures become a null result rather than an exception.
 */
package com.dalretec.miaodou.sdk.core.request;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dalretec.miaodou.sdk.common.http.HttpRequester;
import com.dalretec.miaodou.sdk.common.http.HttpResponse2;
import com.dalretec.miaodou.sdk.common.util.CommonUtils;
import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequestTask<Params, Progress> extends
		AsyncTask<Params, Progress, JSONObject>  {
	protected Context context;
	protected MDActionListener listener;
	public BaseRequestTask(Context context, MDActionListener listener){
		this.context = context;
		this.listener = listener;
	}
	
	public abstract String getUrl();
	public abstract int getMethod();
	public abstract List<NameValuePair> buildParams(Params... path);
	
	/**
	 * An empty or null body gives null; malformed JSON prints a stack trace and also gives null.
	 */
	protected JSONObject requestJson(Params... params)  {
		try {
			String content = this.fetchBody(params);
			if (TextUtils.isEmpty(content)) {
				return null;
			} else {
				return new JSONObject(content);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * A null result is dropped only when a listener is set. With no listener, handleResponse
	 * receives null, so overrides must check for it.
	 */
	protected void onResult(JSONObject result){
		super.onPostExecute(result);

		if (this.listener != null) {
			if ((result == null)) {
				// 调用失败
				return;
			}
		}

		handleResponse(result);
	}

	/**
	 * Returns a new mutable list on each call, so subclasses can add their own pairs to it.
	 */
	protected List<NameValuePair> getExtraParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return params;
	}
	@SafeVarargs
	protected final String fetchBody(Params... params) {
		String content = "";
		try {
			List<NameValuePair> nvp = this.buildParams(params);
			content = this.encodeParams(nvp);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		MDLog.infoIfEnabled("BaseRequestTask","Content: " + content);

		String url = getUrl();
		final HttpRequester httpRequester = new HttpRequester();
		HttpResponse2 response = null;
		try {
			// 获取HttpResponse实例
			if(getMethod() == 0){
				url = url + "?" + content;
			}

			Map<String, String> header = new HashMap<String, String>();
			switch(getMethod()){
			case 0:
				MDLog.infoIfEnabled("BaseRequestTask","Http Get begin");
				header.put("Content-Type", "application/x-www-form-urlencoded");
				response = httpRequester.get(url, header, null);
				break;
			case 1:
				MDLog.infoIfEnabled("BaseRequestTask","Http Post begin");
				response = httpRequester.post(url, header, content);
				
				
				break;
			default:
				break;
			}
			if (null != response) {
				String result = response.getBody();
				MDLog.infoIfEnabled("BaseRequestTask",result);
				return result;
			} else {
				MDLog.infoIfEnabled("BaseRequestTask","Network error!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Names and values are URL-encoded as UTF-8 and joined with "&"; for example ("name", "a b")
	 * becomes "name=a+b".
	 */
	private String encodeParams(List<NameValuePair> params)
			throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (NameValuePair param : params) {
			if (first) {
				first = false;
			} else {
				builder.append("&");
			}
			if(null != param.getValue()){
				builder.append(URLEncoder.encode(param.getName(),"UTF-8"));
				builder.append("=");
				String value = param.getValue();
				if(null != param.getValue()){
					value = param.getValue();
				}
				builder.append(URLEncoder.encode(value,"UTF-8"));
				MDLog.info("BaseRequestTask", "Name: " + param.getName() + " Value: " + value);
			}
		}
		return builder.toString();
	}
	/**
	 * Reads the integer "code" field from the reply.
	 */
	protected int getResponseCode(JSONObject json) {
		return CommonUtils.getInt(json, "code");
	}
	
	/**
	 * Success means a non-null reply whose code is 0.
	 */
	public final boolean isSuccess(JSONObject json) {
		return json != null && this.getResponseCode(json) == 0;
	}
	/**
	 * Does nothing by default and reports false.
	 */
	protected boolean handleResponse(JSONObject result) {
		
		return false;
	}
	
	@SafeVarargs
	public final void start(Params... params)  {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.execute(params);
		} else {
			this.startParallel(params);
		}
	}
	@SafeVarargs
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private final void startParallel(Params... params) {
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
	@Override
	protected void onPostExecute(JSONObject result) {
			onResult(result);
			
	}
	
	@Override
	protected JSONObject doInBackground(Params... params) {
		return requestJson(params);
	}
	
	
	
}
