/*
 * Holds the two endpoint suffixes and builds, on every call, the list of server base addresses
 * that a request tries in turn.
 */
package com.midevio.master.http;

import java.util.ArrayList;

/**
 * 服务器地址与接口后缀
 */
public class JSMasterHttp {
    /// 请求分发广告支付订单号
    public static final String URL_AD_PAY_NEW = "/ad/pay_new";

    /// 通知广告观看情况
    public static final String URL_AD_NOTIFY_NEW = "/ad/notify_new";

    /**
     * 依次尝试的服务器地址，每次从系统属性 master.urls（逗号分隔）读取
     */
    public static ArrayList<String> urlList() {
        ArrayList<String> urls = new ArrayList<String>();
        // The property is read afresh each time, so a test can point it at a new port; when unset,
        // "" gives an empty list.
        String value = System.getProperty("master.urls", "");
        for (String url : value.split(",")) {
            url = url.trim();
            if (!url.isEmpty()) {
                urls.add(url);
            }
        }
        return urls;
    }
}
