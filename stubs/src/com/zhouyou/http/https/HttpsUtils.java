// Stand-in for RxEasyHttp (com.zhouyou:rxeasyhttp 2.x), not served: builds an SSLSocketFactory and trust
// manager that trust the given X.509 certificates.
package com.zhouyou.http.https;

import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {
    private static final String TAG = "HttpsUtils";

    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * certificates: the trusted roots (the only caller passes no client key store). With no usable
     * certificate the platform's default trust store is used.
     */
    public static SSLParams getSslSocketFactory(InputStream bksFile, String password, InputStream... certificates) {
        SSLParams params = new SSLParams();
        try {
            // bksFile and password are ignored here, so no client certificate is offered;
            // RxEasyHttp loads them as a client key store for the SSLContext's key managers.
            X509TrustManager trustManager = trustManagerFor(certificates);
            // Where RxEasyHttp falls back to a trust manager that accepts any server certificate,
            // this stub falls back to the platform's default trust store.
            if (trustManager == null) trustManager = defaultTrustManager();
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            params.sSLSocketFactory = context.getSocketFactory();
            params.trustManager = trustManager;
            return params;
        } catch (Exception e) {
            throw new IllegalStateException("cannot set up TLS", e);
        }
    }

    private static X509TrustManager trustManagerFor(InputStream... certificates) {
        if (certificates == null || certificates.length == 0) return null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            int index = 0;
            for (InputStream in : certificates) {
                if (in == null) continue;
                for (Certificate certificate : factory.generateCertificates(in)) {
                    store.setCertificateEntry("trusted-" + index++, certificate);
                }
            }
            if (index == 0) return null;
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            return firstX509(tmf.getTrustManagers());
        } catch (Exception e) {
            // An unreadable certificate leaves the platform defaults in place.
            Log.w(TAG, "certificates not usable, using default trust store", e);
            return null;
        }
    }

    private static X509TrustManager defaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return firstX509(tmf.getTrustManagers());
    }

    private static X509TrustManager firstX509(TrustManager[] managers) {
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        throw new IllegalStateException("no X509TrustManager");
    }
}
