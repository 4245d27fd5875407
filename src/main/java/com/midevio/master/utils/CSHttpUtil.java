/*
 * Turns a parameter map into the text of one JSON object, for use as a request body.
 */
package com.midevio.master.utils;

import org.json.JSONObject;

import java.util.Map;

/**
 * 请求参数工具
 */
public class CSHttpUtil {
    /**
     * 将参数转成JSON文本
     */
    public static String JSONParams(Map<String, Object> params) {
        return new JSONObject(params).toString();
    }
}
