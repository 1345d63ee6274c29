package com.example.zuizhongban;

public class Constants {
    /** WeChat app id; a WeChat payment order sets it to the order's appid. */
    public static String APP_ID;
}
