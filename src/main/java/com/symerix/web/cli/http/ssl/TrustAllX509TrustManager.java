package com.symerix.web.cli.http.ssl;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate, for lower environments only.
 */
public class TrustAllX509TrustManager implements X509TrustManager {

    /**
     * One shared instance, ready to be turned into a TrustManager array.
     */
    public static final Collection<TrustAllX509TrustManager> ARRAY = Collections
            .singletonList(new TrustAllX509TrustManager());

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // every certificate is trusted
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // every certificate is trusted
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
