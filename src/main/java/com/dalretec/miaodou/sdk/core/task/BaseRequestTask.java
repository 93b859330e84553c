/*
 * Runs one HTTP request on a background thread and turns the reply into a JSONObject for
 * subclasses to interpret. A subclass supplies the URL, the method code and the name-value
 * parameters. doRequest form-encodes the parameters and sends them through HttpRequester, in the
 * URL for GET or as the body for POST, and returns the raw reply text or null. doInBackground
 * parses that text, and onPostExecute, on the main thread, passes the result to the overridable
 * parseResponse. Callers start the task through executeTask.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dalretec.miaodou.sdk.common.httprequest.HttpRequester;
import com.dalretec.miaodou.sdk.common.httprequest.HttpResult;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.Logger;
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

/**
 * BaseRequestTask是一个通用的请求封装类, 封装接口请求等基础性的方法和操作.
 */
public abstract class BaseRequestTask<Params, Progress> extends AsyncTask<Params, Progress, JSONObject> {
	private static final String TAG = "BaseRequestTask";
	/** 默认超时 */
	private static final int DEFAULT_TIMEOUT = 5000;
	
	protected Context mContext;
	protected MDActionListener mActionListener;

	/**
	 * Codes are compared by value in doRequest: 0 puts the parameters in the URL and 1 sends them
	 * as the body; any other value sends nothing and ends in a null result.
	 */
	public interface Method {
		int GET = 0;
		int POST = 1;
	}

	/**
	 * @return 请求的对应ActionID
	 */
	public abstract int getAction();
	
	
	
	
	/**
	 * @return 请求URL
	 */
	public abstract String getRequestURL();

	/**
	 * @return 请求的方法，如POST, GET等
	 */
	public abstract int getMethod();

	/**
	 * 获取请求的参数列表
	 * 
	 * @return 请求参数列表
	 */
	public abstract List<NameValuePair> getParams(Params... params);

    protected HashMap<String, String> getResultMap() {
        return null;
    }
    

    /**
	 * 异步执行的逻辑
	 */
    @Override
    protected JSONObject doInBackground(Params... params) {
        // Null or empty reply text gives null, and so does text that is not a JSON object once its
        // stack trace is printed, so later code sees a single failure value.
        try {
            String request = doRequest(params);
            if (TextUtils.isEmpty(request)) {
                return null;
            } else {
                return new JSONObject(request);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// Without a listener, parseResponse runs even for a null result, so overrides used that
		// way must accept null; with a listener, a null result is dropped before parseResponse.
		if (mActionListener == null)
			parseResponse(result);
		else{
			if (result == null){
				return;
			}
			else{
				parseResponse(result);
			}
		}
	}	

	/**
	 * @return 请求基本URL
	 */
	protected String getBaseRequestURL() {
		return "http://www.doorsdk.example/server/";
	}

	/**
	 * @return 默认的请求参数
	 */
	protected List<NameValuePair> getDefaultParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		return params;
	}


	/**
	 * 执行请求
	 * 
	 * @return 服务器的响应内容, 出错时为null
	 */
	@SafeVarargs
    protected final String doRequest(Params... params) {
        // Starts as empty text, so a failed parameter encoding still leaves an empty query or body
        // rather than null.
        String content = "";

        try {
            content = getParamsMapString(getParams(params));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.LOGII(TAG, "Content: " + content);

        String url = getRequestURL();

        HttpRequester httpHelper = new HttpRequester();

        HttpResult response = null;
        try {
            // For GET the encoded pairs follow a '?', so a=1&b=2 turns url into url?a=1&b=2; POST
            // leaves the URL as getRequestURL returned it.
            if (getMethod() == 0) {
                url += "?" + content;
            }
            // GET adds a form content type to this map; POST passes it empty.
            Map<String, String> reqHeader = new HashMap<>();
                
            switch (getMethod()) {
                case 0:
                    // GET
                    Logger.LOGII(TAG, "Http Get begin");
                    reqHeader.put("Content-Type", "application/x-www-form-urlencoded");
                    response = httpHelper.get(url, reqHeader, (Map) null);
                    break;
                case 1:
                    Logger.LOGII(TAG, "Http Post begin");
                    response = httpHelper.post(url, reqHeader, content);
                    break;
                default:
                    break;
            }

            // A null HttpResult and any exception thrown during sending both return null, which
            // keeps the documented contract of null on error.
            if (null != response) {
                content = response.getContent();
                Logger.LOGII(TAG, content);
            } else {
                Logger.LOGII(TAG, "Network error!");
                return null;
            }

            return content;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

	/**
	 * Joins the pairs as name=value with '&' and URL-encodes both sides in UTF-8, e.g. [a=1, c=x
	 * y] gives a=1&c=x+y; a pair whose value is null adds no name or value.
	 */
	private String getParamsMapString(List<NameValuePair> data) throws UnsupportedEncodingException {
		boolean isFirst = true;
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : data) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append("&");
			}
			if (null != pair.getValue()) {
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				sb.append("=");
				String value = pair.getValue();
				if (null != pair.getValue()) {
					value = pair.getValue();
				}
				sb.append(URLEncoder.encode(value, "UTF-8"));
				Logger.LOGI(TAG, "Name: " + pair.getName() + " Value: " + value);
			}
		}
		return sb.toString();
	}	

	/**
	 * Reads the integer "code" field of the reply through AppUtil.
	 */
	protected int getErrorCode(JSONObject response) {
		return AppUtil.getJsonIntegerValue(response, "code");
	}

	/**
	 * A reply counts as successful only when it is non-null and its code is 0.
	 */
	public final boolean isSuccess(JSONObject response) {
		return (response != null) && (getErrorCode(response) == 0);
    }

    /**
     * Returns false by default; the subclasses here return true only when they handled a
     * successful reply.
     */
    protected boolean parseResponse(JSONObject response) {
        return false;
    }


	
	/**
	 * From API 14 the task runs on THREAD_POOL_EXECUTOR, so several request tasks can run at the
	 * same time instead of queuing on the serial default executor.
	 */
	@SafeVarargs
	public final void executeTask(Params... params) {
		// execute方法必须在主线程中执行
		if (Build.VERSION.SDK_INT < 14)
			execute(params);
		else
			execOnExecutor(params);
	}	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SafeVarargs
	private final void execOnExecutor (Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }	

	/**
	 * Subclasses use the context for local cleanup after a successful reply; the listener only
	 * decides whether a null result reaches parseResponse.
	 */
	public BaseRequestTask(Context c, MDActionListener listener) {
		mContext = c;
		mActionListener = listener;
	}


}
