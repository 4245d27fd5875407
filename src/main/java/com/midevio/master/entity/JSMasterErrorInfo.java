/*
 * Error value passed to JSMasterCallBack.onFailed. It holds a numeric code and a message, both set
 * once by the constructor and never changed, since there are no setters.
 */
package com.midevio.master.entity;

/**
 * 错误信息
 */
public class JSMasterErrorInfo {
    /// 错误码
    private int code;

    /// 错误描述
    private String msg;

    public JSMasterErrorInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
