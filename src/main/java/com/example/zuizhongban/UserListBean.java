package com.example.zuizhongban;

/** A legacy user list (DocChatActivity keeps a field of its user type). */
public class UserListBean {
    public static class UsersBean {
    }
}
