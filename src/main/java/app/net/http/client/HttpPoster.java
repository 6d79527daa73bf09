package app.net.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a form (application/x-www-form-urlencoded) to a URL with POST; statusCode() is the
 * server's answer.
 *
 * <p>When the Java system property {@code appclones.server} is set (e.g.
 * "http://127.0.0.1:8080"), it replaces the scheme, host and port of every URL requested, here and
 * in IssuesFileLoader; path and query stay.
 */
public class HttpPoster {
    public static final String SERVER_PROPERTY = "appclones.server";

    private static final int TIMEOUT_MS = 15000;

    private final String url;
    /**
     * A send() that throws before an answer arrives leaves this at -1.
     */
    private int statusCode = -1;

    private HttpPoster(String url) {
        this.url = url;
    }

    public static HttpPoster post(String url) {
        return new HttpPoster(url);
    }

    /**
     * Posts the form and keeps the answer's status code.
     *
     * @throws IOException when the server cannot be reached or the exchange fails
     */
    public void send(Map<String, String> form) throws IOException {
        byte[] body = encode(form).getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) resolve(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Content-Length is taken from body.length, so the body must be fully encoded before
            // this point. Writing a different number of bytes makes the request fail.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // This does not throw for 4xx or 5xx answers. Those bodies come from getErrorStream(),
            // which can be null when the server sends no body.
            statusCode = connection.getResponseCode();
            // The answer's body is read to the end so the connection can be reused.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[4096];
                    while (in.read(buffer) != -1) {
                        // discard
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            // Runs on failure too, so a failed exchange never keeps the connection open.
            connection.disconnect();
        }
    }

    /** The HTTP status of the answer to send(), -1 before an answer has come. */
    public int statusCode() {
        return statusCode;
    }

    /**
     * The URL to request for the given one: with the {@code appclones.server} property set, its
     * scheme, host and port replace the URL's own.
     */
    public static URL resolve(String url) throws MalformedURLException {
        URL original = new URL(url);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            return original;
        }
        URL replacement = new URL(server.trim());
        return new URL(replacement.getProtocol(), replacement.getHost(), replacement.getPort(), original.getFile());
    }

    private static String encode(Map<String, String> form) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            // The separator goes only between pairs, so an empty map sends an empty body.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append('=');
            // A missing value is sent as empty.
            sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
