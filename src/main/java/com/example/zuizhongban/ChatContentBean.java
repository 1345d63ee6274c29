package com.example.zuizhongban;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/** One chat message: the sender's id and name and the text; the signed-in user's own messages are MINE. */
public class ChatContentBean implements MultiItemEntity {
    static final int MINE = 1;
    static final int OTHER = 2;

    private int id;
    private String name;
    private String content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int getItemType() {
        UserBean me = MyApplication.mUserBean;
        return me != null && me.getUser() != null && me.getUser().getUid() == id ? MINE : OTHER;
    }
}
