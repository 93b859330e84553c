/*
 * Posts one AES-encrypted payload as postdata, together with a fixed sdk_version pair, to a fixed
 * URL. parseResponse returns true when the reply code is 0 and a context exists, and takes no
 * further action.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.AESHelper;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FirstUseTask extends BaseRequestTask<String, Integer>{
    private String TAG = this.getClass().getSimpleName();
    private final String firstUseUri = "http://develop.wx.doorsdk.example/pservice/sdkService.aspx";

    public FirstUseTask(Context context, MDActionListener listener) {
        super(context, listener);
    }

    @Override
    public int getAction() {
        return 0;
    }


    @Override
    public String getRequestURL() {
        return firstUseUri;
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }

    /**
     * params[0] is the plain payload and must be present; it is logged before encryption.
     */
    @Override
    public List<NameValuePair> getParams(String... params) {
        List<NameValuePair> bpObject = getDefaultParams();

        String encryptedParams = "";
        Logger.LOGI(TAG, params[0]);
        try {
            encryptedParams = AESHelper.Encrypt(params[0]);
        } catch (Exception e) {
            // 加密失败时发送原文
            encryptedParams = params[0];
        }

        bpObject.add(new BasicNameValuePair("postdata", encryptedParams));

        // Every request sends this same version string next to the payload.
        bpObject.add(new BasicNameValuePair("sdk_version", "1.1.4.160810_1"));

        return bpObject;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
    }

    @Override
    protected boolean parseResponse(JSONObject response) {
        // A null response reaches this method only when the task was built without a listener.
        if (null == response) {
            return false;
        }
        Logger.LOGI(TAG, "Response: " + response.toString());
        if (isSuccess(response) && (mContext != null)) {
            return true;
        }
        return super.parseResponse(response);
    }

}
