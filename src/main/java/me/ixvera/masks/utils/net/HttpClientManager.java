/*
 * Builds one Apache HttpClient when the class loads, backed by a thread-safe pooled connection
 * manager, and hands the same instance to every caller. Timeouts and pool limits are set once in
 * create and apply to every request.
 */
package me.ixvera.masks.utils.net;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 全局共用一个线程安全的 HttpClient(多个工作线程同时请求)。
 */
public class HttpClientManager {
    /**
     * Milliseconds: 15s to connect and 30s of socket read timeout.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    // 从连接池取连接的最长等待
    private static final long POOL_TIMEOUT = 15000;

    /**
     * Built during class initialization, which the JVM runs once, so callers never see a
     * half-built client.
     */
    private static final HttpClient client = create();

    private static HttpClient create() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
        ConnManagerParams.setTimeout(params, POOL_TIMEOUT);
        // 所有请求都去同一台服务器，放宽每个主机的连接数
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
        // A total cap of 20 across all hosts, above the per-route cap of 10.
        ConnManagerParams.setMaxTotalConnections(params, 20);

        SchemeRegistry registry = new SchemeRegistry();
        // Maps each scheme to its socket factory and default port.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // API 请求带 token，走 https
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // ThreadSafeClientConnManager is what lets the shared client serve several threads at
        // once.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    public static HttpClient getHttpClient() {
        return client;
    }
}
