/* Stand-in for the host's HTTP client (one client, once called by six names): real HTTP through HttpURLConnection. */
package com.zaltatro.common.network;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.network.protocol.RequestPackage;
import com.zaltatro.common.network.protocol.ResponseHandler;
import com.zaltatro.common.network.transfer.ContentReceiver;
import com.zaltatro.common.network.transfer.ResponseChecker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class NetworkManager {
    /** Settings entry naming the server that hosts written into the code (log, stats, share) are reached through. */
    private static final ConfigKey PROXY = new ConfigKey("proxy");
    private static final NetworkManager instance = new NetworkManager();
    private final ThreadLocal<ResponseInfo> last = new ThreadLocal<ResponseInfo>();

    public static NetworkManager getInstance() {
        return instance;
    }

    /** The last response this thread received, or null. */
    public ResponseInfo getResponseInfo() {
        return last.get();
    }

    /**
     * Blocking request: the status goes to handler.handleStatusCode; an accepted one hands the body
     * to setContext, a refused one calls onHeaderException and throws, as does a failed read
     * (after onContentException).
     */
    public void request(RequestPackage request, ResponseHandler<?> handler) throws Exception {
        String url = request.getUrl() + request.getGetRequestParams();
        HttpURLConnection conn = open(request, url);
        try {
            int code = conn.getResponseCode();
            Header[] headers = headers(conn);
            last.set(new ResponseInfo(url, code, headers, null));
            if (!handler.handleStatusCode(code)) {
                handler.onHeaderException(code, conn.getResponseMessage(), code, headers);
                throw new IOException("HTTP " + code + " from " + url);
            }
            byte[] body;
            try (InputStream in = conn.getInputStream()) {
                body = in.readAllBytes();
            } catch (IOException e) {
                handler.onContentException(code, e.toString(), code, null);
                throw e;
            }
            last.set(new ResponseInfo(url, code, headers, body));
            handler.setContext(body.length > 0 ? body : null);
        } finally {
            conn.disconnect();
        }
    }

    /** Streamed request: once the checker accepts status, message and headers, the receiver reads the body. */
    public <T extends ResponseChecker & ContentReceiver> void requestStream(RequestPackage request, T receiver) throws Exception {
        String url = request.getUrl() + request.getGetRequestParams();
        HttpURLConnection conn = open(request, url);
        try {
            int code = conn.getResponseCode();
            Header[] headers = headers(conn);
            last.set(new ResponseInfo(url, code, headers, null));
            if (!receiver.acceptStatus(code) || !receiver.shouldAccept(conn.getResponseMessage())
                    || !receiver.parseHeaders(headers)) {
                throw new IOException("response refused: HTTP " + code + " from " + url);
            }
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            try (InputStream body = in != null ? in : new ByteArrayInputStream(new byte[0])) {
                receiver.saveContent(body, conn.getContentLengthLong(), null);
            }
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(RequestPackage request, String url) throws Exception {
        URL u = new URL(url);
        String proxy = ConfigManager.getInstance().getString(PROXY);
        HttpURLConnection conn;
        if (proxy != null && !proxy.isEmpty() && !u.getHost().equals("localhost") && !u.getHost().startsWith("127.")) {
            URL p = new URL(proxy);
            conn = (HttpURLConnection) u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(p.getHost(), p.getPort() < 0 ? 80 : p.getPort())));
        } else {
            conn = (HttpURLConnection) u.openConnection();
        }
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setRequestMethod(request.getRequestType() == null ? "GET" : request.getRequestType());
        Header[] headers = request.getHttpHeaders();
        if (headers != null) {
            for (Header h : headers) {
                conn.setRequestProperty(h.getName(), h.getValue() == null ? "" : h.getValue());
            }
        }
        HttpEntity entity = request.getPostRequestEntity();
        if (entity != null) {
            conn.setDoOutput(true);
            entity.writeTo(conn.getOutputStream());
        }
        return conn;
    }

    private static Header[] headers(HttpURLConnection conn) {
        List<Header> list = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            if (e.getKey() != null) {
                for (String v : e.getValue()) {
                    list.add(new BasicHeader(e.getKey(), v));
                }
            }
        }
        return list.toArray(new Header[list.size()]);
    }
}
