package com.example.zuizhongban;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/** Chat messages: the user's own on the right (item_chat_msg), the other side's on the left. */
public class ChatAdapter extends BaseMultiItemQuickAdapter<ChatContentBean, BaseViewHolder> {
    public ChatAdapter(List<ChatContentBean> data) {
        super(data);
        addItemType(ChatContentBean.MINE, R.layout.item_chat_msg);
        addItemType(ChatContentBean.OTHER, R.layout.item_chat_other_msg);
    }

    @Override
    protected void convert(BaseViewHolder helper, ChatContentBean item) {
        helper.setText(R.id.tv_name, item.getName()).setText(R.id.txt_chat, item.getContent());
    }
}
