/*
 * Binds each MainBean to a list row: the name text, an icon loaded through ImageUtil from the
 * item's pic, and a selected look driven by isSelect(). The adapter keeps no selection state of
 * its own, so callers change the bean's flag and rebind to move the highlight.
 */
package com.example.zuizhongban.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.util.ImageUtil;

import java.util.List;

public class MainAdapter extends BaseQuickAdapter<MainBean, BaseViewHolder> {
    public MainAdapter(int layoutResId, List<MainBean> data) {
        super(layoutResId, data);
    }
    @Override
    protected void convert(BaseViewHolder helper, MainBean item) {
        helper.setText(R.id.tv_item_name,item.getName());
        ImageView icon = helper.getView(R.id.iv);
        ImageView ivBg=helper.getView(R.id.iv_bg);
        ImageUtil.setImage(item.getPic(),icon);

        // Each selection-driven attribute is set in both branches, so a recycled row never keeps
        // the previous item's background, colour or bold weight.
        boolean selected = item.isSelect();
        helper.itemView.setSelected(selected);
        ivBg.setVisibility(selected ? View.VISIBLE : View.GONE);
        TextView name = helper.getView(R.id.tv_item_name);
        name.setTextColor(ContextCompat.getColor(name.getContext(),
                selected ? R.color.selected_text : R.color.text_secondary));
        name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }
}
