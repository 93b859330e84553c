/*
 * Posts a user id, community and timestamp to the advertisement endpoint and hands the parsed
 * BigSurprise list to a caller-supplied Callback. The base class runs the request off the main
 * thread. onPostExecute then calls onResult, which skips a null reply when a listener is set and
 * otherwise calls handleResponse on the main thread.
 */
package com.dalretec.miaodou.sdk.core.request;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.BlzxException;
import com.dalretec.miaodou.sdk.common.util.ErrorNotifier;
import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdvertisementTask extends BaseRequestTask<String, Integer>{

	private Callback callback;
	
	public AdvertisementTask(Context context, MDActionListener listener, Callback result) {
		super(context, listener);
		this.callback = result;
	}


	private String tag = getClass().getSimpleName();
	
	private final String url = "http://203.0.113.10:18080/appserver/service/advertisement";
	
	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public int getMethod() {
		// 1 makes the base fetchBody send a POST with the parameters as the body; 0 would append
		// them to the URL as a GET.
		return 1;
	}

	@Override
	public List<NameValuePair> buildParams(String... path) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", path[0]));
		params.add(new BasicNameValuePair("community", path[1]));
		params.add(new BasicNameValuePair("timestamp", path[2]));
				
		return params;
	}
	
	@Override
	protected void onResult(JSONObject result) {
		super.onResult(result);
	}
	
	@Override
	protected boolean handleResponse(JSONObject result) {
		MDLog.info(tag, "Response : " + result);
		
		try {
			List<BigSurprise> data = BigSurprise.parseList(result);
			if(null != this.callback){
				this.callback.onResult(data);
			}else{
				MDLog.error(tag, "Null mtaskuicallback ");
			}
		} catch (BlzxException e1) {
			// On a parse failure the callback still gets a single result, null, and an
			// ErrorNotifier is built from the exception's status code and message.
			e1.printStackTrace();
			if(null != this.callback){
				this.callback.onResult(null);
			}
			new ErrorNotifier(e1.getStatusCode(),e1.getMessage());
		}
		// False on both paths; the base onResult ignores this value.
		return false;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		onResult(result);
	}
	
	/**
	 * Receives a List of BigSurprise on success or null on a parse failure, typed as Object.
	 */
	public interface Callback {
		void onResult(Object result);
	}

}
