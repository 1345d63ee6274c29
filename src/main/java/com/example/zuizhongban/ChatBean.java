package com.example.zuizhongban;

/** One conversation of the legacy chat: the other user and the JSON list of ChatContentBean messages. */
public class ChatBean {
    private int user_id;
    private String user_nick;
    private String content;

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUser_nick() {
        return user_nick;
    }

    public void setUser_nick(String user_nick) {
        this.user_nick = user_nick;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
