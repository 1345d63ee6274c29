/*
 * Binds each MainBean to a card: its name, its icon loaded through Glide, and a selected look
 * driven by the bean's select flag. The adapter only reads that flag, so the list must be
 * refreshed after the flag changes for cards to redraw.
 */
package com.example.zuizhongban.adapter;

import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;

import java.util.List;

/** The home page's role cards; a selected card shows its border and check mark. */
public class VoiceCardAdapter extends BaseQuickAdapter<MainBean, BaseViewHolder> {
    public VoiceCardAdapter(int layoutResId, List<MainBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MainBean item) {
        // Every selected-dependent view is set on both branches, so a recycled card never keeps
        // the previous item's highlight.
        boolean selected = item.isSelect();
        helper.setText(R.id.tv_voice_name, item.getName());
        TextView name = helper.getView(R.id.tv_voice_name);
        name.setTextColor(ContextCompat.getColor(mContext, selected ? R.color.selected_text : R.color.text_primary));
        name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // setGone shows the view when the flag is true and hides it otherwise, so the border and
        // check mark appear only on the selected card.
        helper.setGone(R.id.view_selected_border, selected);
        helper.setGone(R.id.iv_selected_indicator, selected);
        helper.itemView.setSelected(selected);
        helper.itemView.setContentDescription(item.getName() + (selected ? "，已选择" : ""));
        ImageView icon = helper.getView(R.id.iv_voice_icon);
        // The placeholder shows while the picture loads, and also when getPic gives nothing
        // loadable.
        Glide.with(icon).load(item.getPic()).placeholder(R.drawable.ic_voice_default).into(icon);
    }
}
