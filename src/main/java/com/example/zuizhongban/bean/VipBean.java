/*
 * Plain plan record used by MemberDataAdapter, which reads name, date, price, select and
 * floatingOnly.
 */
package com.example.zuizhongban.bean;

public class VipBean {

    public String name;		//名字
    public String description;//描述
    public double price;//价格

    /** 套餐 ID。 */
    public String plan_id;

    /** 价格（分）。 */
    public int price_fen;
    public int id;
    /**
     * The adapter compares this against "永久" and "1年".
     */
    public String date;
    public String unit;
    public int duration;
    public boolean select;

    /** 页面展示用的悬浮窗专项；不参与序列化。 */
    public transient boolean floatingOnly;
}
