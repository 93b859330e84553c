/*
 * Sends one payload to the SDK service endpoint and reports only whether the server answered with
 * code 0. buildParams encrypts the single argument with AESHelper, sending it unencrypted if
 * encryption throws, and adds a fixed SDK version field. Nothing is stored or forwarded, and the
 * base onResult discards the true or false outcome.
 */
package com.dalretec.miaodou.sdk.core.request;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.common.util.AESHelper;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SdkServiceTask extends BaseRequestTask<String, Integer> {



	private String tag = getClass().getSimpleName();

	public SdkServiceTask(Context context, MDActionListener listener) {
		super(context, listener);

	}

	private final String url = "http://dev.service.example/pservice/sdkService.aspx";

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public int getMethod() {
		return 1;
	}
	@Override
	public List<NameValuePair> buildParams(String... postdata) {
		List<NameValuePair> params = getExtraParams();
		MDLog.info(tag, postdata[0]);

		// fall back to the raw value if encoding fails
		String jsonStr;
		try {
			jsonStr = AESHelper.Encrypt(postdata[0]);
		} catch (Exception e) {
			jsonStr = postdata[0];
		}
		params.add(new BasicNameValuePair("postdata", jsonStr));
		params.add(new BasicNameValuePair("sdk_version", "1.1.5.6.2017070201"));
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
		MDLog.info(tag, "Response: " + result.toString());
		
		// A null context makes even a successful reply report false.
		if(this.isSuccess(result) && this.context != null){
			return true;
		}

		return super.handleResponse(result);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		onResult(result);
	}
}
