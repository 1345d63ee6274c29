/*
 * Binds a list of picture URL strings to a grid, loading each one into the item's R.id.iv view
 * through ImageUtil.setImage; the caller supplies the item layout.
 */
package com.example.zuizhongban;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.zuizhongban.util.ImageUtil;

import java.util.List;

/** Grid of picture URLs to choose from. */
public class SelectPicAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public SelectPicAdapter(int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        ImageUtil.setImage(item, helper.getView(R.id.iv));
    }
}
