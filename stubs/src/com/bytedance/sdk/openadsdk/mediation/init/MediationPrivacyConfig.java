// Stand-in for the Pangle mediation SDK (com.bytedance.sdk.openadsdk.mediation.init), not served: the
// mediation privacy settings an app supplies through TTCustomController (subclassed by the app).
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationPrivacyConfig {
}
