// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), not served: the ad manager (version only).
package com.bytedance.sdk.openadsdk;

public interface TTAdManager {
    String getSDKVersion();
}
