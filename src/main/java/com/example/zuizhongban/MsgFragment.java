/*
 * Drives the account screen: it shows the signed-in user's name, a login-state icon and a
 * membership label, and routes taps to the login, profile, feedback, privacy, support and
 * membership screens. Everything reads the shared MyApplication.mUserData, and logout or
 * cancellation clears it. onResume picks the logged-in or logged-out layout from it and, when a
 * user is present, starts a backend membership refresh whose callback rewrites the VIP views.
 * Logout and account cancellation each confirm through a bottom-sheet dialog, then null the user,
 * reset the views, remove the stored "user" entry and start MainActivity. Cancellation first sends
 * a request with the phone number and, on failure, offers a retry or a forced local clear.
 * initView must run before onResume, because every handler and the refresh use the view fields it
 * fills.
 */
package com.example.zuizhongban;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.zuizhongban.activity.AccountInfoActivity;
import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.activity.SuggestionActivity;
import com.example.zuizhongban.activity.XyActivity;
import com.example.zuizhongban.util.AccountMembershipRefresh;
import com.example.zuizhongban.util.DialogCooldownManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.StringUtil;
import com.example.zuizhongban.util.Toast;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgFragment extends Fragment {

    /**
     * Bound once in initView. Several handlers compare tv_name's text with the literal "请登录" and
     * treat a match as logged out, so that text doubles as a login flag.
     */
    private TextView tv_name, tv_vip;
    /**
     * layout_logout and layout_cancellation are visible only while a user is loaded;
     * layout_vip_info (with iv_vip_crown) only while membership is active.
     */
    private View layout_vip, layout_feedback, layout_privacy, layout_logout, layout_cancellation,
            layout_contact_service, layout_vip_info;
    private LinearLayout layout_user_info;
    private ImageView iv_vip_crown, iv_login_status; // 皇冠图标和登录状态图标

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        View view = inflater.inflate(R.layout.fragment_msg, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 更新用户信息显示
        if (MyApplication.mUserData != null) {
            tv_name.setText(MyApplication.mUserData.getProfileDisplayName());
            layout_cancellation.setVisibility(View.VISIBLE);
            layout_logout.setVisibility(View.VISIBLE);

            // 设置登录状态图标为已登录
            iv_login_status.setImageResource(android.R.drawable.presence_online);
            iv_login_status.setColorFilter(getResources().getColor(R.color.success));

            // 如果用户数据不为空，从后端获取会员详情刷新显示
            Log.e("VipStatus", "onResume: 用户数据不为空，开始获取会员详情");

            // 显示当前用户信息以便调试
            Log.e("VipStatus", "当前用户信息: isAdmin=" + MyApplication.mUserData.isAdmin +
                    ", vip=" + MyApplication.mUserData.vip +
                    ", vip_date=" + MyApplication.mUserData.vip_date);

            // The refresh is asynchronous; until its callback runs, tv_vip keeps whatever label it
            // last had.
            getVipDetail();
        } else {
            Log.e("VipStatus", "onResume: 用户数据为空");
            layout_cancellation.setVisibility(View.GONE);
            layout_logout.setVisibility(View.GONE);

            // 设置登录状态图标为未登录
            iv_login_status.setImageResource(android.R.drawable.presence_offline);
            iv_login_status.setColorFilter(getResources().getColor(R.color.text_error));

            // With no user there is nothing to refresh, so the non-member label is set directly.
            setNonMemberStatus();
        }
    }

    /**
     * 设置非会员显示状态
     */
    private void setNonMemberStatus() {
        layout_vip_info.setVisibility(View.GONE);
        iv_vip_crown.setVisibility(View.GONE);
        tv_vip.setText("非会员");

        Log.d("VipStatus", "设置非会员状态显示");
    }

    /**
     * 获取当前用户会员计划，判断VIP状态
     */
    private String getCurrentUserPlan() {
        if (MyApplication.mUserData == null) {
            return "非会员";
        }

        // 优先判断管理员（永久会员）
        if (MyApplication.mUserData.isAdmin) {
            return "永久会员";
        }

        // 使用mUserData.isVipActive()判断
        if (MyApplication.mUserData.isVipActive()) {
            if (!StringUtil.isEmpty(MyApplication.mUserData.vip_date)) {
                // 使用多种时间格式尝试解析
                SimpleDateFormat[] formats = {
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm"),
                        new SimpleDateFormat("yyyy-MM-dd")
                };

                Date vipDate = null;
                for (SimpleDateFormat sdf : formats) {
                    try {
                        vipDate = sdf.parse(MyApplication.mUserData.vip_date);
                        // Stops at the first format that parses; a ParseException just moves on to
                        // the next one.
                        break;
                    } catch (ParseException e) {
                        // 尝试下一种格式
                    }
                }

                if (vipDate != null) {
                    Date now = new Date();
                    // A date equal to the current instant is not "after", so it counts as expired.
                    if (vipDate.after(now)) {
                        // VIP未过期，显示到期日期
                        String expireDate = MyApplication.mUserData.vip_date;
                        // Keeps only the "yyyy-MM-dd" part: "2030-05-01 12:00:00" becomes
                        // "2030-05-01".
                        if (expireDate.length() > 10) {
                            expireDate = expireDate.substring(0, 10);
                        }
                        return "VIP会员 (至" + expireDate + ")";
                    } else {
                        // VIP已过期
                        return "非会员 (VIP已过期)";
                    }
                } else {
                    Log.e("VipStatus", "解析VIP日期失败: " + MyApplication.mUserData.vip_date);
                    // isVipActive already returned true here, so an unparseable date still shows
                    // plain VIP rather than non-member.
                    return "VIP会员"; // 即使日期解析失败，也显示VIP会员
                }
            } else {
                // 没有到期时间，显示VIP会员
                return "VIP会员";
            }
        } else {
            return "非会员";
        }
    }

    /**
     * 从后端获取会员详情，刷新UI显示
     */
    private void getVipDetail() {
        // The success flag is ignored; the callback redraws from whatever mUserData holds when the
        // callback runs.
        AccountMembershipRefresh.refresh(requireContext(), success -> {
            // The fragment may be detached, or the user logged out, before the response arrives;
            // either case leaves the views untouched.
            if (!isAdded() || MyApplication.mUserData == null) {
                return;
            }
            if(MyApplication.mUserData.isVipActive()){
                layout_vip_info.setVisibility(View.VISIBLE);
                iv_vip_crown.setVisibility(View.VISIBLE);
                String expireDate = MyApplication.mUserData.vip_date;
                // Same ten-character trim as getCurrentUserPlan.
                if (expireDate.length() > 10) {
                    expireDate = expireDate.substring(0, 10);
                }
                tv_vip.setText("VIP会员 (至" + expireDate + ")");

            }else{
                setNonMemberStatus();
            }
        });
    }

    /**
     * Looks up every view field and installs all click handlers; the handlers and onResume rely on
     * these fields being set.
     */
    private void initView(View view) {
        tv_name = view.findViewById(R.id.tv_name);
        tv_vip = view.findViewById(R.id.tv_vip);
        layout_vip_info = view.findViewById(R.id.layout_vip_info);
        layout_vip = view.findViewById(R.id.layout_vip);
        layout_feedback = view.findViewById(R.id.layout_feedback);
        layout_privacy = view.findViewById(R.id.layout_privacy);
        layout_logout = view.findViewById(R.id.layout_logout);
        layout_cancellation = view.findViewById(R.id.layout_cancellation);
        iv_vip_crown = view.findViewById(R.id.iv_vip_crown); // 皇冠图标
        iv_login_status = view.findViewById(R.id.iv_login_status); // 登录状态图标
        layout_contact_service = view.findViewById(R.id.layout_contact_service);
        layout_user_info = view.findViewById(R.id.layout_user_info);

        // 反馈
        layout_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SuggestionActivity.class));
            }
        });

        // 统一的用户信息点击处理
        tv_name.setOnClickListener(v -> {
            // When the text is not the logged-out label but mUserData is null, the tap does
            // nothing.
            if ("请登录".equals(tv_name.getText().toString())) {
                // 未登录，跳转到登录页面
                startActivity(new Intent(getContext(), SmsLoginActivity.class));
            } else if (MyApplication.mUserData != null) {
                // 已登录，跳转到个人信息页面
                startActivity(new Intent(getContext(), AccountInfoActivity.class));
            }
        });

        // 个人信息区域点击
        layout_user_info.setOnClickListener(v -> {
            // 检查用户数据，如果为空或者显示"请登录"则跳转到登录页面
            if (MyApplication.mUserData == null || "请登录".equals(tv_name.getText().toString())) {
                startActivity(new Intent(getContext(), SmsLoginActivity.class));
            } else {
                startActivity(new Intent(getContext(), AccountInfoActivity.class));
            }
        });

        // 退出登录
        layout_logout.setOnClickListener(v -> {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_out, null);
            TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
            TextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);
            TextView tvIdentName = dialogView.findViewById(R.id.tv_dialog_ident_name);

            if (tvIdentName != null) {
                tvIdentName.setText("确定要退出登录吗？\n数据将保留，下次可重新登录");
            }

            // Bottom-anchored, full-width sheet; the same window setup is repeated for every
            // dialog on this screen.
            Dialog dialog = new Dialog(getContext(), R.style.ActionSheetDialogStyle);
            Window window = dialog.getWindow();
            window.setContentView(dialogView);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.dialogAnim);
            // Tapping outside does not close it; only the cancel button or back does.
            dialog.setCanceledOnTouchOutside(false);
            tvCancel.setOnClickListener(v1 -> dialog.dismiss());
            tvConfirm.setOnClickListener(v1 -> {
                Toast.makeText(getContext(), "退出登录成功", Toast.LENGTH_SHORT).show();
                dialog.dismiss();

                // Same steps as clearUserDataAndExit: clear the in-memory user, reset the views,
                // remove the stored "user" entry, then open MainActivity.
                MyApplication.mUserData = null;
                tv_name.setText("请登录");
                layout_vip_info.setVisibility(View.GONE);
                layout_logout.setVisibility(View.GONE);
                layout_cancellation.setVisibility(View.GONE);
                iv_vip_crown.setVisibility(View.GONE);
                // 退出登录时将图标切换为未登录状态
                iv_login_status.setImageResource(android.R.drawable.presence_offline);
                iv_login_status.setColorFilter(getResources().getColor(R.color.text_error));
                SharePreferenceUtils.remove(getContext(), "user");
                startActivity(new Intent(getContext(), MainActivity.class));
            });
            dialog.show();
        });

        // 注销账号
        layout_cancellation.setOnClickListener(v -> {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_out, null);
            TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
            TextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);
            TextView tvIdentName = dialogView.findViewById(R.id.tv_dialog_ident_name);

            if (tvIdentName != null) {
                tvIdentName.setText("确定要注销账号吗？\n⚠️ 此操作将永久删除您的所有数据");
            }

            Dialog dialog = new Dialog(getContext(), R.style.ActionSheetDialogStyle);
            Window window = dialog.getWindow();
            window.setContentView(dialogView);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.dialogAnim);
            dialog.setCanceledOnTouchOutside(false);
            tvCancel.setOnClickListener(v1 -> dialog.dismiss());
            tvConfirm.setOnClickListener(v1 -> {
                Log.e("Cancellation", "用户点击确认注销按钮");

                // 检查用户数据是否存在
                if (MyApplication.mUserData == null) {
                    Log.e("Cancellation", "用户数据为空，直接清除本地数据");
                    Toast.makeText(getContext(), "用户数据异常，已清除本地数据", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    clearUserDataAndExit();
                    return;
                }

                // 获取手机号
                String phone = MyApplication.mUserData.name;
                Log.e("Cancellation", "准备注销手机号: " + phone);

                if (phone == null || phone.isEmpty()) {
                    Log.e("Cancellation", "手机号为空，直接清除本地数据");
                    Toast.makeText(getContext(), "手机号信息异常，已清除本地数据", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    clearUserDataAndExit();
                    return;
                }

                // 显示加载提示
                Toast.makeText(getContext(), "正在注销账号...", Toast.LENGTH_SHORT).show();

                // GET to the relative path "zx" with the phone as "mobile" and the library's
                // timestamp option on; the confirm dialog stays open until a callback dismisses
                // it.
                EasyHttp.get("zx")
                        .params("mobile", phone)
                        .timeStamp(true)
                        .execute(new SimpleCallBack<String>() {
                            @Override
                            public void onError(ApiException e) {
                                Log.e("Cancellation", "注销请求失败: " + e.toString());
                                // Dialog work goes to the UI thread through the activity, so
                                // without one nothing is shown.
                                if (getActivity() == null) return; // the screen is gone: nothing to ask
                                // 请求失败时询问是否重试或强制清除本地数据
                                getActivity().runOnUiThread(() -> {
                                    dialog.dismiss();
                                    showNetworkErrorDialog();
                                });
                            }

                            @Override
                            public void onSuccess(String s) {
                                try {
                                    // Without an activity, the in-memory user is still cleared and
                                    // saved through the dialog's context.
                                    if (getActivity() == null) { // the screen is gone: still clear the local user
                                        MyApplication.mUserData = null;
                                        MyApplication.saveUserDataToLocal(dialog.getContext());
                                        return;
                                    }
                                    // 直接处理成功，不验证返回数据
                                    getActivity().runOnUiThread(() -> {
                                        Toast.makeText(getContext(), "账号注销成功", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                        clearUserDataAndExit();
                                    });
                                } catch (Exception e) {
                                    Log.e("Cancellation", "处理注销响应时出错: " + e.toString());
                                    // 出错时也清理本地数据
                                    getActivity().runOnUiThread(() -> {
                                        Toast.makeText(getContext(), "注销处理异常，已清除本地数据", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                        clearUserDataAndExit();
                                    });
                                }
                            }
                        });
            });
            dialog.show();
        });

        // 隐私政策
        layout_privacy.setOnClickListener(v -> {
            startActivity(new Intent(getContext(), XyActivity.class));
        });

        // 联系客服
        layout_contact_service.setOnClickListener(v -> {
            showContactServiceDialog();
        });

        // VIP升级 - 登录验证逻辑
        layout_vip.setOnClickListener(v -> {
            // 检查是否已登录
            if ("请登录".equals(tv_name.getText().toString())) {
                // The hint may be suppressed by its cooldown, but the login screen below opens
                // either way.
                showLoginHintWithCooldown();
                // 未登录，跳转到登录页面
                startActivity(new Intent(getContext(), SmsLoginActivity.class));
                return;
            }

            // 已登录，获取当前用户会员状态
            Intent intent = new Intent(getContext(), BecomeMemberActivity.class);
            // The plan label is computed here and passed along with the raw vip, vip_date and
            // admin fields, which are added only when a user is loaded.
            String currentPlan = getCurrentUserPlan();
            intent.putExtra("current_plan", currentPlan);

            // 传递用户会员信息
            if (MyApplication.mUserData != null) {
                intent.putExtra("user_vip", MyApplication.mUserData.vip);
                intent.putExtra("user_vip_date", MyApplication.mUserData.vip_date);
                intent.putExtra("user_is_admin", MyApplication.mUserData.isAdmin);
            }

            Log.d("VipUpgrade", "启动VIP升级页面，当前计划: " + currentPlan);

            startActivity(intent);
        });
    }

    /**
     * 清理用户数据并返回主页面
     */
    private void clearUserDataAndExit() {
        MyApplication.mUserData = null;
        tv_name.setText("请登录");
        layout_vip_info.setVisibility(View.GONE);
        layout_logout.setVisibility(View.GONE);
        layout_cancellation.setVisibility(View.GONE);
        iv_vip_crown.setVisibility(View.GONE);
        iv_login_status.setImageResource(android.R.drawable.presence_offline);
        iv_login_status.setColorFilter(getResources().getColor(R.color.text_error));
        SharePreferenceUtils.remove(getContext(), "user");
        startActivity(new Intent(getContext(), MainActivity.class));
    }

    /**
     * 显示网络错误提示框
     */
    private void showNetworkErrorDialog() {
        // Reuses the confirmation layout, relabelled: the cancel button becomes "重试" (retry) and
        // the confirm button "强制清除" (force clear).
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_out, null);
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        TextView tvConfirm = dialogView.findViewById(R.id.tv_confirm);
        TextView tvIdentName = dialogView.findViewById(R.id.tv_dialog_ident_name);

        if (tvIdentName != null) {
            tvIdentName.setText("注销请求失败\n是否强制清除本地数据？");
        }
        if (tvCancel != null) {
            tvCancel.setText("重试");
        }
        if (tvConfirm != null) {
            tvConfirm.setText("强制清除");
        }

        Dialog dialog = new Dialog(getContext(), R.style.ActionSheetDialogStyle);
        Window window = dialog.getWindow();
        window.setContentView(dialogView);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);
        dialog.setCanceledOnTouchOutside(false);

        // A retry fires layout_cancellation's click handler, which reopens the confirmation dialog
        // rather than resending the request directly.
        tvCancel.setOnClickListener(v1 -> {
            dialog.dismiss();
            // 重试注销
            layout_cancellation.performClick();
        });

        // Forcing clears only local state; no server call is made.
        tvConfirm.setOnClickListener(v1 -> {
            Toast.makeText(getContext(), "已强制清除本地数据", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            clearUserDataAndExit();
        });

        dialog.show();
    }

    /**
     * 显示联系客服弹窗（只显示QQ号，无群聊）
     */
    private void showContactServiceDialog() {
        // The support contact comes from the constant below; the card lets the user copy it or
        // open a chat link.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_contact_service, null);

        // 获取视图控件
        TextView tvQqNumber = dialogView.findViewById(R.id.tv_qq_number);
        TextView btnCopyQq = dialogView.findViewById(R.id.btn_copy_qq);
        TextView btnOpenQq = dialogView.findViewById(R.id.btn_open_qq);
        TextView btnCancel = dialogView.findViewById(R.id.btn_cancel);

        // 设置QQ号（不显示群号）
        String qqNumber = "123456789";
        tvQqNumber.setText("QQ: " + qqNumber);

        // 创建弹窗
        Dialog dialog = new Dialog(getContext(), R.style.ActionSheetDialogStyle);
        Window window = dialog.getWindow();
        window.setContentView(dialogView);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialogAnim);
        // Unlike the confirmation dialogs, this one closes on an outside tap.
        dialog.setCanceledOnTouchOutside(true);

        // 复制QQ号
        btnCopyQq.setOnClickListener(v -> {
            // The plain-text clip is labelled "QQ号" and the dialog closes after copying.
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("QQ号", qqNumber);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), "QQ号已复制到剪贴板", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });

        // 打开QQ
        btnOpenQq.setOnClickListener(v -> {
            try {
                // If no installed app handles the mqqwpa scheme, startActivity throws
                // ActivityNotFoundException; the catch shows a hint and leaves the dialog open so
                // the number can still be copied.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber));
                startActivity(intent);
                dialog.dismiss();
            } catch (Exception e) {
                Toast.makeText(getContext(), "未安装QQ，请复制QQ号手动添加", Toast.LENGTH_LONG).show();
            }
        });

        // 取消
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }


    /**
     * 显示"请登录"提示，带防重复机制
     */
    private void showLoginHintWithCooldown() {
        // getContext is null once the fragment is detached, and the cooldown check needs a
        // context.
        if (getContext() == null) return;

        // 使用冷却管理器，避免短时间内重复显示
        boolean shouldShow = DialogCooldownManager.checkAndMark(getContext(), "login_hint");

        // The toast appears only when DialogCooldownManager.checkAndMark returns true for the
        // "login_hint" key; otherwise only a debug line is logged.
        if (shouldShow) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("MsgFragment", "登录提示在冷却中，跳过显示");
        }
    }
}
