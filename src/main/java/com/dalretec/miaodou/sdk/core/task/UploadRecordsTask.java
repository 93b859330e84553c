/*
 * Posts a batch of records as record_arr to the base URL plus a fixed path. On a code-0 reply it
 * deletes each listed record from RecordsCache. getParams keeps the comma-separated id string in a
 * field that parseResponse reads after the request.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;
import android.text.TextUtils;

import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.dao.RecordsCache;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UploadRecordsTask extends BaseRequestTask<String, Integer> {
    private String ids;

    public UploadRecordsTask(Context context, MDActionListener actionListener) {
        super(context, actionListener);
    }

    @Override
    public String getRequestURL() {
        return getBaseRequestURL() + "thirdapi/ThirdRecord/Uprecord";
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }

    /**
     * params[0] is the record array text and params[1] the comma-separated ids of the same
     * records; both are required.
     */
    @Override
    public List<NameValuePair> getParams(String... params) {
        List<NameValuePair> object = getDefaultParams();
        object.add(new BasicNameValuePair("record_arr", params[0]));
        ids = params[1];

        return object;
    }

    @Override
    public int getAction() {
        return 0;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
    }

    @Override
    protected boolean parseResponse(JSONObject response) {

        // isSuccess is false for a null response, so ids is only split after a real successful
        // reply.
        if (isSuccess(response) && (mContext != null)) {
            String idsSplit[] = ids.split(",");

            RecordsCache recordsCache = new RecordsCache(mContext);
            for (String id : idsSplit) {
                // 去掉每个ID首尾的包裹字符
                if (!TextUtils.isEmpty(id) && id.length() > 2) {
                    // For ids "a1","b2" the split gives "a1" and "b2", and trimming one character
                    // from each end deletes a1 and b2; an entry of two or fewer characters, such
                    // as "", is skipped.
                    recordsCache.deleteRecords(id.substring(1, id.length() - 1));
                }
            }
            return true;
        }
        return super.parseResponse(response);
    }


}
