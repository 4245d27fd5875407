package com.midevio.master.callback;

import com.midevio.master.entity.JSMasterErrorInfo;

/**
 * 业务结果回调
 */
public interface JSMasterCallBack<T> {
    /**
     * 成功
     */
    void onSuccess(T result);

    /**
     * 失败
     */
    void onFailed(JSMasterErrorInfo errorInfo);
}
