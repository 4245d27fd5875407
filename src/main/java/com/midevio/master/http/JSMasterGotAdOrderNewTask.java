/*
 * Asks the server for an ad payment order and turns the reply into a JSMasterGotAdPayInfo.
 * doRequest passes the caller's prepared parameter string unchanged to pay, which checks the
 * network, shows a progress dialog and posts the string to the ad-pay address through a new
 * JSMasterAdAsyTask. On status "1" with a data field, each of five known keys is copied from data
 * into the result, and the order id is also kept in the orderId field. Dismissing the dialog
 * cancels the task, and when a callback is given every failure ends in onFailed with -100204 or
 * -100000.
 */
package com.midevio.master.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.midevio.master.callback.JSMasterCallBack;
import com.midevio.master.callback.JSMasterHttpCallBack;
import com.midevio.master.entity.JSMasterErrorInfo;
import com.midevio.master.entity.pay.JSMasterGotAdPayInfo;
import com.midevio.master.utils.DialogUtil;
import com.midevio.master.utils.LogUtil;
import com.midevio.master.utils.NetworkUtil;

import org.json.JSONObject;

public class JSMasterGotAdOrderNewTask {
    /**
     * 标签
     */
    private static final String TAG = "ad_task_1";
    /**
     * 异步任务
     */
    private JSMasterAdAsyTask task;
    /**
     * 支付平台
     */
    private String platform;
    /**
     * 生成订单号时支付的商品信息
     */
    private String msg;
    /**
     * 上下文
     */
    private Context context;
    /**
     * 订单号
     */
    private String orderId;

    /**
     * 进度条
     */
    private ProgressDialog progressDialog;

    /**
     * 生成一个JSMasterGotAdOrderNewTask对象
     * @param payContext 支付的上下文
     */
    public static JSMasterGotAdOrderNewTask newInstance(Context payContext) {
        return new JSMasterGotAdOrderNewTask(payContext);
    }

    /**
     * 生成一个JSMasterGotAdOrderNewTask对象
     *
     * @param payContext 支付的上下文
     * @param payPlatformName 支付平台
     * @param payMsg 支付的商品过个性化参数
     */
    public static JSMasterGotAdOrderNewTask newInstance(Context payContext, String payPlatformName, String payMsg) {
        return new JSMasterGotAdOrderNewTask(payContext, payPlatformName, payMsg);
    }

    //创建一个异步任务，请求后台分发广告支付订单号
    private JSMasterGotAdOrderNewTask(Context payContext) {
        this.context = payContext;
    }

    //创建一个异步任务，请求后台分发广告支付订单号
    private JSMasterGotAdOrderNewTask(Context payContext, String payPlatformName, String payMsg) {
        this.context = payContext;
        this.platform = payPlatformName;
        this.msg = payMsg;
    }

    /// 请求分发广告支付订单号
    public void doRequest(Context context, String params, JSMasterCallBack<JSMasterGotAdPayInfo> callBack) {
        // The string is sent exactly as given; unlike the notify task, no JSON is built and
        // nothing is encrypted here.
        LogUtil.i("准备生成订单号");
        pay(context, params, callBack);
    }

    /**
     * 取消
     */
    public boolean doCancel() {
        // Returns the result of AsyncTask.cancel(true), or false if no request has been started
        // yet.
        if (this.task != null) {
            return this.task.cancel(true);
        }
        return false;
    }

    /**
     * 开始支付
     */
    private void pay(Context context, String params, final JSMasterCallBack<JSMasterGotAdPayInfo> callBack) {
        // A new task is made on every call because one AsyncTask runs only once. With no network
        // a toast is shown and callBack fails with -100000.
        task = JSMasterAdAsyTask.newInstance();
        if (!NetworkUtil.isNetworkConnected(context)) {
            Toast.makeText(context, "没有网络,请检查网络设置", Toast.LENGTH_LONG).show();
            if (callBack != null) {
                callBack.onFailed(new JSMasterErrorInfo(-100000, "没有网络,请检查网络设置"));
            }
            return;
        }

        //显示加载框并支持取消支付
        progressDialog = DialogUtil.showProgress(context, "正在生成订单..", new
                DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the dialog in any way cancels the running request.
                        doCancel();
                    }
                });
        LogUtil.e(TAG, "支付参数：" + params.toString());
        // The body goes to JSMasterHttp.URL_AD_PAY_NEW on each address from JSMasterHttp.urlList()
        // until one answers with 200.
        task.doPost(context, JSMasterHttp.URL_AD_PAY_NEW, params, JSMasterHttp.urlList(), new JSMasterHttpCallBack() {
            @Override
            public void onResponse(String str) {
                LogUtil.e("tag", "支付返回:" + str);
                System.out.println("tag 支付返回:" + str);
                DialogUtil.dismiss(progressDialog);
                // Without a callback, the reply is only logged and the dialog is closed.
                if (callBack != null) {
                    JSMasterGotAdPayInfo tempData = new JSMasterGotAdPayInfo();
                    try {
                        JSONObject json = new JSONObject(str);
                        LogUtil.e(TAG, "json:" + json);
                        // getString turns a numeric status into text, so both 1 and "1" pass. A
                        // reply without data goes to the failure branch even when status is 1.
                        if (json.getString("status").equals("1") && json.has("data")) {
                            // 上传成功
                            if (!json.isNull("data")) {
                                // data is read as text and parsed again, so it must be a JSON
                                // object or a string holding one; anything else throws and is
                                // reported as -100000.
                                JSONObject data = new JSONObject(json.getString("data"));
                                // For each key, a value that is present is copied as text, a JSON
                                // null stores "", and an absent key leaves its setter uncalled.
                                // For example, data {"order_id":"42","jump_ad":null} sets order_id
                                // to "42" and jump_ad to "0", and orderId becomes "42".
                                if (data.has("order_id") ) {
                                    if ( !data.isNull("order_id")) {
                                        orderId = data.getString("order_id");
                                        tempData.setOrder_id(data.getString("order_id"));
                                    }else{
                                        tempData.setOrder_id("");
                                    }
                                }
                                if ( data.has("order_token") ) {
                                    if ( !data.isNull("order_token")) {
                                        tempData.setOrder_token(data.getString("order_token"));
                                    }else{
                                        tempData.setOrder_token("");
                                    }
                                }
                                if ( data.has("username") ) {
                                    if ( !data.isNull("username")) {
                                        tempData.setUsername(data.getString("username"));
                                    }else{
                                        tempData.setUsername("");
                                    }
                                }
                                if ( data.has("money") ) {
                                    if ( !data.isNull("money")) {
                                        tempData.setMoney(data.getString("money"));
                                    }else{
                                        tempData.setMoney("");
                                    }
                                }
                                if ( data.has("jump_ad") ) {
                                    if ( !data.isNull("jump_ad")) {
                                        tempData.setJump_ad(data.getString("jump_ad"));
                                    }else{
                                        // A null jump_ad stores "0", not the empty string used for
                                        // the other keys.
                                        tempData.setJump_ad("0");
                                    }
                                }

                            }
                            // When data is JSON null, parsing is skipped and onSuccess receives an
                            // info object on which no setter was called.
                            callBack.onSuccess(tempData);
                        } else {
                            // If msg is missing, getString throws before the toast is shown, so
                            // the catch shows the plain toast and fails with -100000 instead of
                            // -100204.
                            toast("生成订单失败:" + json.getString("msg"));
                            callBack.onFailed(new JSMasterErrorInfo(-100204, json.getString("msg")));
                        }
                    } catch (Exception e) {
                        // Any exception, from JSON parsing or anything else in this block, is
                        // reported as a network error with code -100000.
                        e.printStackTrace();
                        // 网络异常
                        toast("生成订单失败");
                        callBack.onFailed(new JSMasterErrorInfo(-100000, "网络异常，请检查网络连接"));
                    }
                }
            }

            @Override
            public void onCancel() {
                // When every address fails or the request is cancelled, the dialog is closed and
                // both cases are reported as a network error.
                DialogUtil.dismiss(progressDialog);
                if (callBack != null) {
                    callBack.onFailed(new JSMasterErrorInfo(-100000, "网络异常，请检查网络连接"));
                }
            }
        });

    }


    // 获取系统当前时间
    private long getSystemTheTime() {
        // Whole seconds since the Unix epoch; the milliseconds are dropped.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Toasts use the context from newInstance, not the one passed to doRequest.
     */
    private void toast(String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }
}
