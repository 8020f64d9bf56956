// Stand-in for AndServer 1.1's class com.yanzhenjie.andserver.util.HttpRequestParser, written for this app's calls; not the library's code.
package com.yanzhenjie.andserver.util;

import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpEntityEnclosingRequest;
import org.apache.httpcore.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestParser {
    /**
     * 取请求参数：URL 查询串，加上 POST 的表单体（a=1&b=2）。
     * 名字和值都按 UTF-8 做 URL 解码；同名时后出现的为准。
     */
    public static Map<String, String> parseParams(HttpRequest request) throws IOException {
        Map<String, String> params = new HashMap<>();
        String uri = request.getRequestLine().getUri();
        int q = uri.indexOf('?');
        if (q >= 0) parseInto(uri.substring(q + 1), params);
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null) {
                InputStream in = entity.getContent();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
                parseInto(body.toString("UTF-8"), params);
            }
        }
        return params;
    }

    private static void parseInto(String text, Map<String, String> params) throws IOException {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
}
