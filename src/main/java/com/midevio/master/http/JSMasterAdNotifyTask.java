/*
 * Reports an ad view to the server and turns the reply into a Boolean success or an error code.
 * doRequest adds the order and ad tokens to the caller's map, builds JSON from it, passes that
 * through CSRsaTool.encrypt and hands the result to pay. pay posts it to the ad-notify address
 * through a new JSMasterAdAsyTask while a progress dialog is shown. Dismissing the dialog or
 * calling doCancel cancels the running task, and the status field of the reply decides between
 * onSuccess(true) and onFailed.
 */
package com.midevio.master.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.midevio.master.callback.JSMasterCallBack;
import com.midevio.master.callback.JSMasterHttpCallBack;
import com.midevio.master.entity.JSMasterErrorInfo;
import com.midevio.master.utils.CSHttpUtil;
import com.midevio.master.utils.DialogUtil;
import com.midevio.master.utils.LogUtil;
import com.midevio.master.utils.NetworkUtil;
import com.midevio.master.utils.decrypt.CSRsaTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知服务端广告观看情况
 */
public class JSMasterAdNotifyTask {
    /**
     * 标签
     */
    private static final String TAG = "ad_task_2";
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
     * 生成一个JSMasterAdNotifyTask对象
     *
     * @param payContext 支付的上下文
     */
    public static JSMasterAdNotifyTask newInstance(Context payContext) {
        return new JSMasterAdNotifyTask(payContext);
    }

    /**
     * 生成一个JSMasterAdNotifyTask对象
     *
     * @param payContext      支付的上下文
     * @param payPlatformName 支付平台
     * @param payMsg          支付的商品过个性化参数
     */
    public static JSMasterAdNotifyTask newInstance(Context payContext, String payPlatformName, String payMsg) {
        return new JSMasterAdNotifyTask(payContext, payPlatformName, payMsg);
    }

    private JSMasterAdNotifyTask(Context payContext) {
        this.context = payContext;
    }

    private JSMasterAdNotifyTask(Context payContext, String payPlatformName, String payMsg) {
        this.context = payContext;
        this.platform = payPlatformName;
        this.msg = payMsg;
    }

    /**
     * 通知服务端广告分发情况
     *
     * @param context  上下文
     * @param orderId    订单号
     * @param orderToken      订单校验
     * @param adToken    广告校验
     * @param ext     广告扩展参数
     * @param template        //模版
     * @param callBack        回调
     */
    public void doRequest(Context context, String orderId,String orderToken,String adToken, String ext, Map<String,
            Object> template, JSMasterCallBack<Boolean> callBack) {
        // An empty or null orderId ends the call early: no callback is called and no dialog is
        // shown.
        if (TextUtils.isEmpty(orderId)) {
            Log.e(TAG, "支付参数：order_id 不能为空" + orderId);
            return;
        }
        if (template == null) {
            template = new HashMap<>();
        }
        // The four keys are written into the caller's map and replace any values with the same
        // names. Appending "" turns a null argument into the text "null", so a null adToken is
        // sent as "null".
        template.put("order_id", orderId+"");
        template.put("order_token", orderToken+"");
        template.put("ad_token", adToken+"");
        template.put("ad_ext", ext+"");
        LogUtil.i("正在发送广告观看情况 ---");
        for (Map.Entry<String,Object> entry:template.entrySet()){
            LogUtil.e("send ad result",entry.getKey()+":"+entry.getValue());
        }

        String params = CSHttpUtil.JSONParams(template);
        LogUtil.e("request ad ", "params:" + params);
        // The JSON text goes through CSRsaTool.encrypt, and the returned string becomes the POST
        // body.
        pay(context, CSRsaTool.encrypt(params), callBack);
    }


    /**
     * 取消
     */
    public boolean doCancel() {
        // Returns the result of AsyncTask.cancel(true), or false before any request has started. A
        // cancelled task reaches onCancel and so ends in onFailed with -100000.
        if (this.task != null) {
            return this.task.cancel(true);
        }
        return false;
    }

    /**
     * 开始支付
     */
    private void pay(Context context, String params, final JSMasterCallBack<Boolean> callBack) {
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
                        // Closing the dialog in any way cancels the request.
                        doCancel();
                    }
                });
        LogUtil.e(TAG, "广告支付参数：" + params.toString());
        // The body is posted to each address from JSMasterHttp.urlList() in turn until one answers
        // with 200.
        task.doPost(context, JSMasterHttp.URL_AD_NOTIFY_NEW, params, JSMasterHttp.urlList(), new JSMasterHttpCallBack() {
            @Override
            public void onResponse(String str) {
                Log.e(TAG, "支付返回:" + str);
                DialogUtil.dismiss(progressDialog);
                // Without a callback, the reply is only logged and the dialog is closed.
                if (callBack != null) {
                    try {
                        JSONObject json = new JSONObject(str);
                        Log.e(TAG, "json:" + json);
                        // {"status":"1"} gives onSuccess(true). {"status":"0","msg":"x"} shows the
                        // toast "生成订单失败:x" and fails with -100204 and "x". A missing status or msg
                        // throws JSONException, which leads to the -100000 failure instead.
                        if (json.getString("status").equals("1")) {
                            // 上传成功
                            callBack.onSuccess(true);
                        } else {
                            toast("生成订单失败:" + json.getString("msg"));
                            callBack.onFailed(new JSMasterErrorInfo(-100204,
                                    json.getString("msg")));
                        }
                    } catch (JSONException e) {
                        // 网络异常
                        toast("生成订单失败");
                        callBack.onFailed(new JSMasterErrorInfo(-100000, "网络异常，请检查网络连接"));
                    }
                }
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "支付失败:");
                // A cancel and a run in which no address answered with 200 both arrive here and
                // are reported as the same network error.
                if (callBack != null) {
                    callBack.onFailed(new JSMasterErrorInfo(-100000, "网络异常，请检查网络连接"));
                }
                DialogUtil.dismiss(progressDialog);
            }
        });

    }


    // 获取系统当前时间
    private long getSystemTheTime() {
        // Whole seconds since the Unix epoch; the milliseconds are dropped.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Uses the context given to newInstance, not the one passed to doRequest.
     */
    private void toast(String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }
}
