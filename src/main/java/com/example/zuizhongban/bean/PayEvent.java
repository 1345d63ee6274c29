package com.example.zuizhongban.bean;

/** A payment outcome on EventBus; data 1 = the payment went through and the order is to be confirmed. */
public class PayEvent {
    public int data;
}
