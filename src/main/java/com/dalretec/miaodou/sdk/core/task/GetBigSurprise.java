/*
 * Posts a user id, community and timestamp to a fixed endpoint and parses the reply into
 * BigSurprise items. The items go to the TaskUiCallback given at construction. When parsing throws
 * BlzxException, the callback receives null instead, so it always gets either the parsed list or
 * null. parseResponse returns false in every case, so success is signalled only through the
 * callback.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.BlzxException;
import com.dalretec.miaodou.sdk.common.util.ErrorType;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GetBigSurprise  extends BaseRequestTask<String, Integer> {
    private final String TAG = this.getClass().getSimpleName();


    private final String surpriseUri = "http://203.0.113.10:18080/mdserver/service/advertisement";


    /**
     * May be null; in that case a parsed result is only logged and never delivered.
     */
    private TaskUiCallback mTaskUiCallback;

    public GetBigSurprise(Context context, MDActionListener listener, TaskUiCallback taskUiCallback) {
        super(context, listener);
        mTaskUiCallback = taskUiCallback;
    }


    @Override
    public int getAction() {
        return 0;
    }

    @Override
    public String getRequestURL() {
        return surpriseUri;

    }

    @Override
    public int getMethod() {
        return Method.POST;
    }

    /**
     * params must hold at least three strings in the order userId, community, timestamp; fewer
     * throw ArrayIndexOutOfBoundsException during the background request.
     */
    @Override
    public List<NameValuePair> getParams(String... params) {
        List<NameValuePair> object = new ArrayList<>();

        object.add(new BasicNameValuePair("userId", params[0]));

        object.add(new BasicNameValuePair("community", params[1]));
        object.add(new BasicNameValuePair("timestamp", params[2]));
        return object;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
    }

    @Override
    protected boolean parseResponse(JSONObject response) {
        // response can be null here when no listener was given, and it is passed to
        // BigSurprise.parseList as it is.
        Logger.LOGI(TAG, "Response : " + response);

        try {
            List<BigSurprise> info = BigSurprise.parseList(response);

            if (null != mTaskUiCallback) {
                mTaskUiCallback.onTaskDone(info);
            } else {
                Logger.LOGE(TAG, "Null mtaskuicallback ");
            }
        } catch (BlzxException e) {
            e.printStackTrace();
            // A parse failure still notifies the callback, with null, so the waiting caller always
            // hears back.
            if (null != mTaskUiCallback) {
                mTaskUiCallback.onTaskDone(null);
            }
            new ErrorType(e.getStatusCode(), e.getMessage());
        }


        // Returns false whether parsing succeeded or not.
        return false;
    }

    /**
     * onTaskDone receives the parsed BigSurprise list on success or null after a parse failure.
     */
    public interface TaskUiCallback {
        void onTaskDone(Object info);
    }


}
