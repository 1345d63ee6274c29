/*
 * Renders membership plan cards from VipBean. A plan counts as lifetime when date is "永久";
 * otherwise floatingOnly picks between the floating-window-only card and the voice-changer card.
 * The select flag chooses the check icon and the card's selected state. Titles, benefit text,
 * badge, icon, price and the accessibility description all derive from these three inputs. When
 * the system font scale reaches 1.5, the card body is laid out vertically instead of horizontally.
 */
package com.example.zuizhongban.adapter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.VipBean;

import java.math.BigDecimal;
import java.util.List;

public class MemberDataAdapter extends BaseQuickAdapter<VipBean, BaseViewHolder> {
    public MemberDataAdapter(int layoutResId, List<VipBean> data) {
        super(layoutResId, data);
    }
    @Override
    protected void convert(BaseViewHolder helper, VipBean plan) {
        boolean lifetime = "永久".equals(plan.date);
        helper.setText(R.id.tv, lifetime ? "永久 VIP" : (plan.floatingOnly ? "悬浮窗专项" : "变声 VIP"));
        helper.setText(R.id.tv_data, lifetime ? "一次付费，永久使用" : (plan.floatingOnly ? "应用外录音、试听与发送" : "应用内变声与语音包"));
        helper.setText(R.id.tv_plan_benefit, lifetime ? "变声 VIP + 悬浮窗" : (plan.floatingOnly ? "仅悬浮窗权益" : "不含悬浮窗"));
        helper.getView(R.id.tv_plan_badge).setVisibility(lifetime ? View.VISIBLE : View.GONE);
        helper.setImageResource(R.id.member_plan_icon, plan.select ? R.drawable.ic_check_circle
                : (lifetime ? R.drawable.ic_vip_crown : (plan.floatingOnly ? R.drawable.ic_floating_window : R.drawable.ic_microphone)));
        String money = "¥" + money(plan.price);
        // Any date other than "永久" or "1年" is shown as monthly.
        String period = lifetime ? " /永久" : ("1年".equals(plan.date) ? " /年" : " /月");
        SpannableString price = new SpannableString(money + period);
        // Only the period suffix is shrunk to 55%: for price 30.0 the text is "¥30 /月", money has
        // length 3, and the span covers " /月".
        price.setSpan(new RelativeSizeSpan(0.55f), money.length(), price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        helper.setText(R.id.tv_price, price);
        helper.<TextView>getView(R.id.tv_price).setTextSize(lifetime ? 28f : 24f);
        View card = helper.getView(R.id.iv_item_member_data);
        card.setBackgroundResource(lifetime ? R.drawable.member_lifetime_background : R.drawable.member_plan_background);
        card.setSelected(plan.select);
        helper.itemView.setContentDescription(plan.name + "，" + plan.date + "，" + money(plan.price)
                + "元，" + (lifetime ? "包含悬浮窗，无需另购" : (plan.floatingOnly ? "仅悬浮窗权益，购买待开通" : "不含悬浮窗"))
                + (plan.select ? "，已选择" : ""));

        // Each layout value below is written for both modes, so the card's look depends only on
        // the current font scale and not on what the recycled view held before.
        boolean largeText = helper.itemView.getResources().getConfiguration().fontScale >= 1.5f;
        helper.getView(R.id.member_plan_selected).setVisibility(largeText && plan.select ? View.VISIBLE : View.GONE);
        LinearLayout body = helper.getView(R.id.member_card_body);
        body.setMinimumHeight(dp(lifetime ? 96 : 104));
        body.setOrientation(largeText ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        helper.getView(R.id.member_plan_icon).setVisibility(largeText ? View.GONE : View.VISIBLE);
        LinearLayout copy = helper.getView(R.id.member_card_copy);
        LinearLayout.LayoutParams copyParams = (LinearLayout.LayoutParams) copy.getLayoutParams();
        // Horizontally, width 0 with weight 1 lets the copy fill the space left beside the icon
        // and price; vertically, it spans the full width with no weight.
        copyParams.width = largeText ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        copyParams.weight = largeText ? 0 : 1;
        copyParams.setMarginStart(largeText ? 0 : dp(12));
        copyParams.setMarginEnd(largeText ? 0 : dp(8));
        copy.setLayoutParams(copyParams);
        LinearLayout priceContainer = helper.getView(R.id.member_card_price);
        LinearLayout.LayoutParams priceParams = (LinearLayout.LayoutParams) priceContainer.getLayoutParams();
        priceParams.width = largeText ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        priceParams.topMargin = largeText ? dp(10) : 0;
        priceContainer.setLayoutParams(priceParams);
        priceContainer.setGravity(largeText ? android.view.Gravity.START : android.view.Gravity.END);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(12) is 12 × 2.75 = 33 px.
     */
    private int dp(int value) {
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Drops trailing zeros without scientific notation: 9.90 becomes "9.9", and 30.0 becomes "30"
     * rather than "3E+1", because toPlainString expands the exponent that stripTrailingZeros
     * produces.
     */
    private static String money(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
