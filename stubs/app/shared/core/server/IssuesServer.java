package app.shared.core.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the maker's server, which cannot be had, on this machine (127.0.0.1, a free port):
 * every GET is answered with the issues.json it was given, and every POST (an issue report, a
 * form) is recorded and answered 200, or with the status set by setPostStatus. Point the app at
 * it with the Java system property {@code appclones.server} = {@link #getUrl()}.
 */
public class IssuesServer {
    private final HttpServer server;
    private volatile String issuesJson;
    private volatile int postStatus = 200;
    private final List<Map<String, String>> postedForms = Collections.synchronizedList(new ArrayList<>());

    public IssuesServer(String issuesJson) throws IOException {
        this.issuesJson = issuesJson;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public IssuesServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's address as "http://127.0.0.1:PORT", the value for appclones.server. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Replaces the issues.json served from now on. */
    public void setIssuesJson(String issuesJson) {
        this.issuesJson = issuesJson;
    }

    /** The status answered to POSTs from now on (200 at first). */
    public void setPostStatus(int postStatus) {
        this.postStatus = postStatus;
    }

    /** The forms posted so far, oldest first. */
    public List<Map<String, String>> getPostedForms() {
        synchronized (postedForms) {
            return new ArrayList<>(postedForms);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                byte[] body = issuesJson.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } else if ("POST".equals(method)) {
                postedForms.add(parseForm(readAll(exchange.getRequestBody())));
                exchange.sendResponseHeaders(postStatus, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<>();
        if (body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }
}
