/*
 * Turns a server JSON reply into a list of promotions, each with a title, content and url.
 * parseList rejects a null reply and any reply whose code is not 0, so a caller gets either the
 * whole list or a BlzxException.
 */
package com.dalretec.miaodou.sdk.core.model;

import com.dalretec.miaodou.sdk.common.util.BlzxException;
import com.dalretec.miaodou.sdk.common.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 开门后的推广内容
 */
public class BigSurprise {
    public String title;
    public String content;
    public String url;

    public static List<BigSurprise> parseList(JSONObject response) throws BlzxException {
        if (response == null) {
            throw new BlzxException("Null response");
        }
        // A reply without a code reads as -1 and is rejected like any other failing code. For
        // example, {"code":5,"msg":"no community"} throws with status 5 and that message.
        int code = CommonUtils.getInt(response, "code", -1);
        if (code != 0) {
            throw new BlzxException(CommonUtils.getString(response, "msg"), code);
        }
        List<BigSurprise> list = new ArrayList<BigSurprise>();
        JSONArray data = CommonUtils.getJsonArray(response, "data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = CommonUtils.getJsonObject(data, i);
            BigSurprise surprise = new BigSurprise();
            surprise.title = CommonUtils.getString(item, "title");
            surprise.content = CommonUtils.getString(item, "content");
            surprise.url = CommonUtils.getString(item, "url");
            list.add(surprise);
        }
        return list;
    }
}
