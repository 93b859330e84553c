/*
 * Uploads one locally stored open-door record by POST, with the record text AES-encrypted into a
 * postdata pair. When the server answers with code 0, FileHelper deletes the local file for that
 * record. getParams stores the record id in a field that parseResponse reads later. getParams runs
 * in the background before onPostExecute, so the id is set by the time parseResponse runs, and
 * each instance serves one upload.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.AESHelper;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.dao.FileHelper;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MyOpenDoorTask extends BaseRequestTask<String, Integer> {
    private static final String logUploadUri = "http://develop.wx.doorsdk.example/pservice/regOpenLogService.aspx";
    private final String logUploadUri_Test = "http://wx.lockvendor.example/mdwxserver/pservice/regOpenLogService.aspx";
    private String TAG = this.getClass().getSimpleName();

    /**
     * 上传成功后要删除的本地记录ID
     */

    private String id;

    public MyOpenDoorTask(Context context, MDActionListener listener) {
        super(context, listener);
    }

    @Override
    public int getAction() {
        return 0;
    }

    @Override
    public String getRequestURL() {
        return logUploadUri;
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }

    /**
     * params[0] is the record text and params[1] is the id of its local file; both must be
     * present, or ArrayIndexOutOfBoundsException is thrown.
     */
    @Override
    public List<NameValuePair> getParams(String... params) {
        List<NameValuePair> bpObject = getDefaultParams();

        String encryptedParams = "";
        Logger.LOGII(TAG, params[0]);
        try {
            encryptedParams = AESHelper.Encrypt(params[0]);
        } catch (Exception e) {
            // 加密失败时发送原文
            encryptedParams = params[0];
        }

        bpObject.add(new BasicNameValuePair("postdata", encryptedParams));
        // The id is kept so that parseResponse can delete the matching local file after a
        // successful upload.
        id = params[1];
        return bpObject;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
    }

    @Override
    protected boolean parseResponse(JSONObject response) {
        if (null == response) {
            return false;
        }
        Logger.LOGII(TAG, "Response: " + response.toString());
        // The file is deleted only after a code-0 reply and with a context available; a failed or
        // unparseable upload leaves it in place.
        if (isSuccess(response) && (mContext != null)) {
            FileHelper fileHelper = new FileHelper(mContext, id);
            fileHelper.deleteLocalFile();
            Logger.LOGII(TAG, "Record " + id + " deleted.");
            return true;
        }
        return super.parseResponse(response);
    }

}
