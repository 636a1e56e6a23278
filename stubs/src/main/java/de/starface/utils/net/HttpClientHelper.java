// Stand-in for the PBX core: builds the HTTP clients of the system, with the proxy that the JVM's settings name.
package de.starface.utils.net;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public final class HttpClientHelper {

    private HttpClientHelper() {
    }

    /**
     * @param trustAllCertificates true to accept any server certificate and host name
     */
    public static HttpClientBuilder getHttpClient(boolean trustAllCertificates) throws Exception {
        HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
        if (trustAllCertificates) {
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
            builder.setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        return builder;
    }
}
