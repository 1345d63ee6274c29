package com.example.zuizhongban;

public class Constants {
    /** WeChat Open Platform AppID; a WeChat pay order may replace it with the order's appid. */
    public static String APP_ID = "wx0000000000000000";
}
