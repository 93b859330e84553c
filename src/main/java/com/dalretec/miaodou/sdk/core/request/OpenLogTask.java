/*
 * Uploads one stored open-door log and deletes the local copy once the server accepts it.
 * buildParams encrypts the first argument with AESHelper and remembers the second argument as the
 * record id. After a reply with code 0, handleResponse deletes the FileStore entry for that id.
 */
package com.dalretec.miaodou.sdk.core.request;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.common.util.AESHelper;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.storage.FileStore;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OpenLogTask extends BaseRequestTask<String, Integer>{

	/**
	 * Set in buildParams on the background thread and read in handleResponse on the main thread;
	 * AsyncTask runs these in that order.
	 */
	private String recordId;
	public OpenLogTask(Context context, MDActionListener listener) {
		super(context, listener);
	}
	
	private final String url = "http://main.service.example/appserver/pservice/regOpenLogService.aspx";

	private String tag = getClass().getSimpleName();
	@Override
	public String getUrl() {
		return "http://dev.service.example/pservice/regOpenLogService.aspx";
	}

	@Override
	public int getMethod() {
		return 1;
	}
	@Override
	public List<NameValuePair> buildParams(String... postdata) {
		List<NameValuePair> params = getExtraParams();
		MDLog.infoIfEnabled(tag, postdata[0]);

		// fall back to the raw value if encoding fails
		String jsonStr;
		try {
			// If encryption throws, the plain payload is sent instead.
			jsonStr = AESHelper.Encrypt(postdata[0]);
		} catch (Exception e) {
			jsonStr = postdata[0];
		}
		params.add(new BasicNameValuePair("postdata", jsonStr));
		params.add(new BasicNameValuePair("sdk_version", "1.1.5.6.2017070201"));
		this.recordId = postdata[1];
		return params;
	}
	@Override
	protected void onResult(JSONObject result) {
		super.onResult(result);
	}
	@Override
	protected boolean handleResponse(JSONObject result) {
		if (null == result) {
			return false;
		}
		MDLog.infoIfEnabled(tag, "Response: " + result.toString());
		
		// Deletion needs both a successful code and a non-null context; otherwise the stored
		// record is kept.
		if(this.isSuccess(result) && this.context != null){
			//删除记录
			FileStore fs = new FileStore(this.context, this.recordId);
			fs.deleteFile();
			MDLog.infoIfEnabled(tag, "Record " + this.recordId + " deleted.");
			return true;
		}
		

		// Falls back to the base result, which is always false.
		return super.handleResponse(result);
	}
	@Override
	protected void onPostExecute(JSONObject result) {
		onResult(result);
	}



}
