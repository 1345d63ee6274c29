// Part of the stand-in backend (StubServer): one request's parameters, read from the query, a form
// body, a multipart body (fields and file parts) or a JSON object body (top-level primitives).
package com.example.zuizhongban.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubRequest {
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)");
    final HttpExchange exchange;
    final String path;                                  // without the leading slash
    final byte[] body;
    final Map<String, String> params = new HashMap<>(); // body wins over query
    final Map<String, byte[]> files = new HashMap<>();  // multipart parts with a filename or a non-text type

    StubRequest(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        body = exchange.getRequestBody().readAllBytes();
        form(exchange.getRequestURI().getRawQuery());
        String type = header("Content-Type").toLowerCase();
        Matcher boundary = BOUNDARY.matcher(header("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/") && boundary.find()) {
            multipart(("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1));
        } else if (type.contains("json") || (body.length > 0 && body[0] == '{')) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                        .getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) params.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (RuntimeException ignored) {
                // not a JSON object: only the raw body is there
            }
        }
    }

    String header(String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    String param(String name) {
        return params.getOrDefault(name, "").trim();
    }

    String bearer() {
        String auth = header("Authorization").trim();
        return auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
    }

    private void form(String text) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Parts between delimiter lines: headers, a blank line, content, CRLF before the next delimiter. */
    private void multipart(byte[] delimiter) {
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int at = indexOf(body, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length + 2, next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) return;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
            boolean file = headers.toLowerCase().contains("filename=") || (type.find() && !type.group(1).startsWith("text/"));
            if (name.find()) {
                if (file) files.put(name.group(1), content);
                else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
