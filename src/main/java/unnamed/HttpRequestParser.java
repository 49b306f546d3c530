package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads an HTTP request header: the method, the request line without its query, the query values
 * and the header fields. A null or empty header leaves it empty: no method matches.
 */
public class HttpRequestParser {
    private String method;
    private String path;
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, String> fields = new HashMap<>();

    public void parse(String header) {
        if (header == null || header.isEmpty()) {
            return;
        }
        String[] lines = header.split("\r\n");
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length != 3) {
            return;
        }
        method = requestLine[0];
        String target = requestLine[1];
        int query = target.indexOf('?');
        if (query != -1) {
            for (String pair : target.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            target = target.substring(0, query);
        }
        path = method + " " + target + " " + requestLine[2];
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                fields.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    public boolean isOptions() {
        return "OPTIONS".equals(method);
    }

    public boolean isPost() {
        return "POST".equals(method);
    }

    public boolean isGet() {
        return "GET".equals(method);
    }

    /**
     * The request line without the query, as "GET /path HTTP/1.1"; null before a request was read.
     */
    public String getPath() {
        return path;
    }

    /**
     * The URL-decoded query value of name, or null.
     */
    public String getParam(String name) {
        return params.get(name);
    }

    public String getContentType() {
        return fields.get("content-type");
    }
}
