package com.example.zuizhongban.bean;

/** The WeChat payment fields of a getWxPay order (Gson; names are the JSON keys, all strings). */
public class WxPayBean {
    public String appid;
    public String partnerId;
    public String prepayId;
    public String packageVal;
    public String nonceStr;
    public String timestamp;
    public String sign;
}
