package com.example.zuizhongban;

import java.io.Serializable;

/** A legacy user list; SelectPicActivity receives one of its users as the "bean" extra. */
public class ListBean {
    public static class UsersBean implements Serializable {
        private int uid;

        public int getUid() {
            return uid;
        }
    }
}
