package com.midevio.master.callback;

/**
 * 网络请求回调
 */
public interface JSMasterHttpCallBack {
    /**
     * 请求成功，返回服务端的内容
     */
    void onResponse(String str);

    /**
     * 请求失败或被取消
     */
    void onCancel();
}
