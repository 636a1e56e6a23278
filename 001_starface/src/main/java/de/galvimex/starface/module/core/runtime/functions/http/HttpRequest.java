/*
 * Sends one HTTP request described by the input fields and exposes the status code, the headers
 * and the body stream as outputs. execute first parses the URL and builds a client whose TLS and
 * proxy settings come from createHttpClient. It registers the client with the runtime's
 * closeFinally instead of closing it. It then adds optional credentials and headers and runs the
 * request. The response stream is handed out unread, so the caller consumes it. Entities from the
 * Create*Entity functions plug in through httpEntity.
 */
package de.galvimex.starface.module.core.runtime.functions.http;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.logging.log4j.Logger;

@Function(description = "Executes a request via HTTP, returns a data stream with the response from the HTTP server.")
public class HttpRequest implements IBaseExecutable {

    public enum HTTP_METHOD { GET,POST,PUT,PATCH,DELETE };

    @InputVar(label = "Method")
    public HTTP_METHOD method = HTTP_METHOD.GET;

    @InputVar(label = "URL", description = "URL for the request. Example: https://www.telephony-server.example?arg1=param1 (arg1 and param1 are optional)")
    public String url;

    /**
     * Only POST, PUT and PATCH attach this entity. GET and DELETE ignore it.
     */
    @InputVar(valueByValueAllowed = false, label = "Data", description = "(Optional) Data to send.")
    public HttpEntity httpEntity;

    @InputVar(label = "User name", description = "(Optional) User name if the host requires authentication.")
    public String userName;

    @InputVar(label = "Password", description = "(Optional) Password if the host requires authentication.")
    public String password;

    @InputVar(label = "Headers", description = "(Optional) HTTP headers.")
    public Map<String,Object> httpHeaders;

    @OutputVar(label = "Response stream", description = "The server response as an input stream.")
    public InputStream responseStream;

    /**
     * The map is created once per instance and only added to, so reusing an instance keeps headers
     * from earlier responses.
     */
    @OutputVar
    public Map<String, String> responseHeaders = new HashMap<>();

    @OutputVar(label = "Status code", description = "HTTP response code from the server. 200 means OK.")
    public int httpStatusCode;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        Logger log = context.getLog();
        // Malformed URLs, such as ones with unencoded spaces, fail here with URISyntaxException
        // before any request is sent.
        URI uri = new URI(url);
        CloseableHttpClient httpClient = createHttpClient();
        HttpClientContext ctx = createHttpClientContext();
        log.debug(method + " " + url);

        // The response stream set below reads through this client's connection, so the client is
        // left open here.
        context.closeFinally(httpClient);

        // Credentials are set only when the user name has non-whitespace text. The password may
        // then be null.
        if ( StringUtils.isNotBlank(userName)) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The scope uses the URL's host and port. Without an explicit port, getPort returns
            // -1, which AuthScope treats as any port.
            AuthScope authScope = new AuthScope(uri.getHost(), uri.getPort());
            Credentials credentials = new UsernamePasswordCredentials(userName, password);
            credsProvider.setCredentials(authScope, credentials);
            ctx.setCredentialsProvider(credsProvider);
        }

        HttpUriRequest httpRequest;
        // A null method throws NullPointerException here. GET is handled by the default branch.
        switch( method ) {
            case POST:
                HttpPost post = new HttpPost(uri);
                httpRequest = post;
                if (httpEntity != null) post.setEntity(httpEntity);
                break;
            case PUT:
                HttpPut put = new HttpPut(uri);
                httpRequest = put;
                if (httpEntity != null) put.setEntity(httpEntity);
                break;
            case PATCH:
                HttpPatch httpPatch = new HttpPatch(uri);
                httpRequest = httpPatch;
                if (httpEntity != null) httpPatch.setEntity(httpEntity);
                break;
            case DELETE:
                HttpDelete delete = new HttpDelete(uri);
                httpRequest = delete;
                break;
            default:
                HttpGet get = new HttpGet(uri);
                httpRequest = get;
        }

        if (httpHeaders != null) {
            for (Map.Entry<String, Object> e : httpHeaders.entrySet()) {
                // A null header value is sent as an empty string instead of failing.
                String value = Optional.of(e).map(Map.Entry::getValue).map(Object::toString).orElse("");
                httpRequest.addHeader(e.getKey(), value);
            }
        }

        HttpResponse httpResponse = httpClient.execute(httpRequest, ctx);
        HttpEntity responseEntity = httpResponse.getEntity();
        StatusLine statusLine = httpResponse.getStatusLine();

        httpStatusCode = statusLine.getStatusCode();
        // The map is keyed by header name, so when a name repeats, for example two Set-Cookie
        // headers, only the last value is kept.
        for (Header h : httpResponse.getAllHeaders())
            responseHeaders.put(h.getName(), h.getValue());

        // Responses without a body leave responseStream unchanged, which is null on a fresh
        // instance.
        if (responseEntity != null) {
            responseStream = responseEntity.getContent();
        }

        // Any status other than exactly 200, including 201 or 204, logs the reason phrase at info
        // level.
        if (httpStatusCode!=200) log.info(statusLine.getReasonPhrase());
        else log.debug(statusLine.getReasonPhrase());
    }

    /**
     * Initialises a TLS context with null key and trust managers, so JSSE uses its default stores.
     * On failure, the stack trace is printed and null is returned.
     */
    public SSLContext getTrustAllSSLContext() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * DefaultHostnameVerifier checks the requested host against the names in the server
     * certificate.
     */
    public HostnameVerifier getTrustAllHostNames() {
        return new DefaultHostnameVerifier();
    }

    CloseableHttpClient createHttpClient() {
        // The JVM's default ProxySelector decides whether requests go through a proxy.
        SystemDefaultRoutePlanner routePlaner = new SystemDefaultRoutePlanner(ProxySelector.getDefault());
        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLHostnameVerifier(getTrustAllHostNames())
                .setSSLContext(getTrustAllSSLContext())
                .setRoutePlanner(routePlaner)
                .build();
        return httpClient;
    }

    /**
     * Each call returns a new empty context, so the credentials set in execute apply only to that
     * request.
     */
    HttpClientContext createHttpClientContext() {
        return HttpClientContext.create();
    }
}
