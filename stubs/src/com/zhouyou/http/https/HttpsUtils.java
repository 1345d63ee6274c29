// Stand-in for RxEasyHttp (com.zhouyou:rxeasyhttp 2.x), not served: builds an SSLSocketFactory and trust
// manager that trust the given X.509 certificates (and present the client key of an optional BKS file).
package com.zhouyou.http.https;

import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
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
     * bksFile/password: optional client key store; certificates: the trusted roots. With no usable
     * certificate the platform's default trust store is used.
     */
    public static SSLParams getSslSocketFactory(InputStream bksFile, String password, InputStream... certificates) {
        SSLParams params = new SSLParams();
        try {
            X509TrustManager trustManager = trustManagerFor(certificates);
            if (trustManager == null) trustManager = defaultTrustManager();
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers(bksFile, password), new TrustManager[]{trustManager}, null);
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

    private static KeyManager[] keyManagers(InputStream bksFile, String password) {
        if (bksFile == null || password == null) return null;
        try {
            KeyStore clientStore = KeyStore.getInstance("BKS");
            clientStore.load(bksFile, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientStore, password.toCharArray());
            return kmf.getKeyManagers();
        } catch (Exception e) {
            Log.w(TAG, "client key store not usable", e);
            return null;
        }
    }
}
