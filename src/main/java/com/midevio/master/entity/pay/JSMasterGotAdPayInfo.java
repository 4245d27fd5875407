/*
 * Plain bean for one ad-pay order as the server's answer gives it. Every field is kept as a
 * String, money and jump_ad included, so nothing is parsed or checked here and a value never set
 * stays null. The snake_case fields and accessors match the keys of the answer's data object, as
 * the order test shows.
 */
package com.midevio.master.entity.pay;

/**
 * 服务端分发的广告支付订单
 */
public class JSMasterGotAdPayInfo {
    /// 订单号
    private String order_id;

    /// 订单校验
    private String order_token;

    /// 用户名
    private String username;

    /// 金额
    private String money;

    /// 是否可跳过广告
    private String jump_ad;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getOrder_token() {
        return order_token;
    }

    public void setOrder_token(String order_token) {
        this.order_token = order_token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    /**
     * jump_ad holds whatever text the server sent, "0" in the tests; nothing here turns it into a
     * boolean.
     */
    public String getJump_ad() {
        return jump_ad;
    }

    public void setJump_ad(String jump_ad) {
        this.jump_ad = jump_ad;
    }
}
