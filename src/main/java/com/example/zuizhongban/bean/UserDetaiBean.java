/*
 * Holds a user record and derives display text and membership status from it. The display helpers
 * choose between the WeChat fields, nick and name according to login_type. Every membership check
 * needs MyApplication.isSessionCurrent to accept the record's authon and id. isPermanentVipActive
 * builds on isVipActive, while floating-window status is handed to
 * MembershipEntitlements.floating. Checks that read the clock are recomputed on every call, so
 * their results can change between calls without any field changing.
 */
package com.example.zuizhongban.bean;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.util.MembershipEntitlements;

public class UserDetaiBean {
    public int id;
    public String pwd;
    public String name;
    public int sex;
    public String nick;
    public String city;
    public String province;
    public String country;
    public int vip;
    /**
     * Read by isVipActive as "yyyy-MM-dd HH:mm:ss" in Asia/Shanghai time; any other shape counts
     * as no active VIP.
     */
    public String vip_date;

    public String floating_date;

    public int floating_policy_enforced;

    /** 永久 VIP 标记（0/1）。 */
    public int vip_permanent;

    /** 服务端会员语义版本；v2 起启用悬浮窗与永久 VIP 判断。 */
    public int membership_version;

    public String authon;
    public boolean isAdmin; // 管理员标识

    // 微信登录相关字段
    public String login_type;        // 登录类型: wechat, account
    public String openid;            // 微信openid
    public String unionid;           // 微信unionid
    public String wechat_nickname;   // 微信昵称
    public String wechat_avatar;     // 微信头像URL

    // 设备信息字段
    public String device_fingerprint;      // 设备指纹
    public String device_model;            // 设备型号，如 "Xiaomi Note 13 Pro"
    public String device_brand;            // 设备品牌，如 "Xiaomi"
    public String device_android_version;  // Android版本，如 "14"
    public int device_api_level;           // API级别，如 33
    
    // 时间戳字段
    public long created_time;              // 账号创建时间戳
    public long updated_time;              // 最后更新时间戳
    
    /**
     * 获取用户显示名称（优先使用微信昵称）
     */
    public String getDisplayName() {
        // The WeChat nickname wins only for WeChat logins with a non-empty nickname; next comes a
        // non-empty nick; otherwise name, which may itself be null.
        if ("wechat".equals(login_type) && wechat_nickname != null && !wechat_nickname.isEmpty()) {
            return wechat_nickname;
        }
        if (nick != null && !nick.isEmpty()) {
            return nick;
        }
        return name;
    }
    
    /**
     * 获取个人中心显示的用户信息（ID + 昵称）
     */
    public String getProfileDisplayName() {
        if ("wechat".equals(login_type)) {
            // Only a null nick falls back to "微信用户"; an empty nick yields "ID:7 ()" for id 7.
            String displayNick = nick != null ? nick : "微信用户";
            return "ID:" + id + " (" + displayNick + ")";
        } else {
            // 普通用户显示昵称，昵称为空时显示用户名
            return nick != null && !nick.isEmpty() ? nick : name;
        }
    }
    
    /**
     * 获取用户头像URL
     */
    public String getAvatarUrl() {
        if ("wechat".equals(login_type) && wechat_avatar != null && !wechat_avatar.isEmpty()) {
            return wechat_avatar;
        }
        return null;
    }
    
    /**
     * 判断是否是微信用户
     */
    public boolean isWechatUser() {
        return "wechat".equals(login_type) && openid != null && !openid.isEmpty();
    }
    
    /**
     * 获取用户唯一标识（微信用户用openid，普通用户用ID）
     */
    public String getUniqueId() {
        // Falls back to the numeric id as text whenever isWechatUser is false, which includes
        // WeChat logins with a null or empty openid.
        if (isWechatUser()) {
            return openid;
        }
        return String.valueOf(id);
    }
    
    /**
     * 获取用户类型描述
     */
    public String getUserTypeDescription() {
        if (isVipActive()) {
            return "VIP会员";
        } else {
            return "普通用户";
        }
    }
    
    /**
     * 获取详细的用户状态描述（用于用户详情展示）
     */
    public String getDetailedUserStatus() {
        if (isVipActive()) {
            String timeInfo = (vip_date != null && !vip_date.isEmpty()) ? "到期时间: " + vip_date : "无到期时间";
            return "VIP会员(" + timeInfo + ")";
        } else {
            return "普通用户";
        }
    }
    
    /**
     * 判断用户是否拥有当前普通 VIP 有效的变声权限。
     * @return 当前权限有效时返回true
     */
    public boolean hasVipPrivileges() {
        return isVipActive();
    }
    
    /**
     * 判断是否为纯VIP用户（单一VIP权限）
     * @return 纯VIP用户返回true
     */
    public boolean isPureVipUser() {
        return isVipActive();
    }
    
    
    /**
     * 判断普通变声 VIP 当前是否有效（到期时间按北京时间解析）。会话不可信、无到期日或到期日格式不符时一律按未生效处理。
     */
    public boolean isVipActive() {
        // Fails early on the cheap checks: vip must be exactly 1, vip_date must be present and the
        // session must be accepted before any parsing happens.
        if (vip != 1 || vip_date == null || !MyApplication.isSessionCurrent(authon, id)) return false;
        try {
            // A new formatter is built on each call because SimpleDateFormat instances are not
            // thread-safe to share.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
            sdf.setLenient(false);
            java.util.Date endTime = sdf.parse(vip_date);
            // Strict parsing alone still accepts trailing text or unpadded fields, so the value
            // must also format back to the identical string; the expiry must then lie strictly
            // after now.
            return endTime != null
                    && vip_date.equals(sdf.format(endTime))
                    && endTime.getTime() > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 悬浮窗工具是否当前有效；需 v2 会员语义且会话有效。
     */
    public boolean isFloatingActive() {
        // Unlike isVipActive, only version and session are checked here; all date logic is left to
        // MembershipEntitlements.floating with the current time.
        if (membership_version < 2 || !MyApplication.isSessionCurrent(authon, id)) {
            return false;
        }
        return MembershipEntitlements.floating(vip, vip_date, vip_permanent, floating_date,
                System.currentTimeMillis());
    }

    /**
     * 服务器确认的普通永久 VIP；仅 v2 起判断。
     */
    public boolean isPermanentVipActive() {
        if (membership_version < 2) {
            return false;
        }
        // Needs both the permanent flag and a VIP that passes isVipActive, so a permanent flag
        // with a past or malformed vip_date still reports false.
        return vip_permanent == 1 && isVipActive();
    }
    
    /**
     * 获取设备信息描述（用于用户详情展示）
     * @return 设备信息字符串，如 "Xiaomi Note 13 Pro"
     */
    public String getDeviceInfo() {
        if (device_brand != null && device_model != null) {
            return device_brand + " " + device_model;
        } else if (device_model != null) {
            return device_model;
        } else if (device_brand != null) {
            return device_brand;
        } else {
            return "未知设备";
        }
    }
    
    /**
     * 获取完整设备信息描述（包含Android版本）
     * @return 完整设备信息，如 "Xiaomi Note 13 Pro | Android 14 | API 33"
     */
    public String getFullDeviceInfo() {
        // Unlike getDeviceInfo, a brand without a model is left out here. " | " is added only
        // before parts after the first, so a model plus API 33 gives "<model> | API 33".
        StringBuilder info = new StringBuilder();
        
        // 设备品牌和型号
        if (device_brand != null && device_model != null) {
            info.append(device_brand).append(" ").append(device_model);
        } else if (device_model != null) {
            info.append(device_model);
        }
        
        // Android版本
        if (device_android_version != null) {
            if (info.length() > 0) {
                info.append(" | ");
            }
            info.append("Android ").append(device_android_version);
        }
        
        // API级别
        if (device_api_level > 0) {
            if (info.length() > 0) {
                info.append(" | ");
            }
            info.append("API ").append(device_api_level);
        }
        
        return info.length() > 0 ? info.toString() : "未知设备";
    }
    
    /**
     * 判断用户是否有设备信息
     * @return 有设备信息返回true
     */
    public boolean hasDeviceInfo() {
        // Any single field is enough, so this can be true while getDeviceInfo still returns
        // "未知设备", for example when only an API level is set.
        return device_brand != null || device_model != null || 
               device_android_version != null || device_api_level > 0;
    }

    /**
     * 判断是否是管理员（客户端固定返回false）
     */
    public boolean isAdminUser() {
        return false;
    }
}
