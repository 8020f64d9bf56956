// Stand-in for AndServer 1.1's server type com.yanzhenjie.andserver.Server (with its Builder and ServerListener), written for this app's calls; not the library's code.
package com.yanzhenjie.andserver;

import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.yanzhenjie.andserver.filter.Filter;
import com.yanzhenjie.andserver.website.WebSite;

import org.apache.httpcore.Header;
import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpEntityEnclosingRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.RequestLine;
import org.apache.httpcore.entity.InputStreamEntity;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 简单的 HTTP/1.1 服务器：每个连接处理一个请求后关闭（Connection: close）。
 * 路径与注册的处理器完全相同时交给处理器，否则交给网站，都不接时回 404。
 */
public class Server {

    public interface ServerListener {
        void onStarted();

        void onStopped();

        void onError(Exception e);
    }

    public static class Builder {
        private InetAddress inetAddress;
        private int port = 8080;
        private int timeoutMs = 10000;
        private WebSite website;
        private final Map<String, RequestHandler> handlers = new HashMap<>();
        private Filter filter;
        private ServerListener listener;

        /** 监听的地址；null 为所有地址 */
        public Builder inetAddress(InetAddress inetAddress) {
            this.inetAddress = inetAddress;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /** 读请求的超时 */
        public Builder timeout(int timeout, TimeUnit unit) {
            this.timeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder website(WebSite website) {
            this.website = website;
            return this;
        }

        public Builder registerHandler(String path, RequestHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public Builder filter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public Builder listener(ServerListener listener) {
            this.listener = listener;
            return this;
        }

        public Server build() {
            return new Server(this);
        }
    }

    private final InetAddress inetAddress;
    private final int port;
    private final int timeoutMs;
    private final WebSite website;
    private final Map<String, RequestHandler> handlers;
    private final Filter filter;
    private final ServerListener listener;

    private boolean starting = false;
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    private ExecutorService pool;

    private Server(Builder b) {
        inetAddress = b.inetAddress;
        port = b.port;
        timeoutMs = b.timeoutMs;
        website = b.website;
        handlers = new HashMap<>(b.handlers);
        filter = b.filter;
        listener = b.listener;
    }

    /** 在后台线程绑定端口并开始接受连接；成功回调 onStarted，失败回调 onError */
    public void startup() {
        synchronized (this) {
            if (starting) return;
            starting = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerSocket ss;
                try {
                    ss = new ServerSocket();
                    ss.setReuseAddress(true);
                    ss.bind(new InetSocketAddress(inetAddress, port));
                } catch (IOException e) {
                    synchronized (Server.this) {
                        starting = false;
                    }
                    if (listener != null) listener.onError(e);
                    return;
                }
                final ExecutorService p = Executors.newCachedThreadPool();
                synchronized (Server.this) {
                    serverSocket = ss;
                    pool = p;
                    running = true;
                }
                if (listener != null) listener.onStarted();
                while (true) {
                    final Socket socket;
                    try {
                        socket = ss.accept();
                    } catch (IOException e) {
                        break; // shutdown() 关闭了 ServerSocket
                    }
                    try {
                        p.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (Exception e) {
                        closeQuietly(socket);
                    }
                }
            }
        }, "AndServer-" + port).start();
    }

    /** 关闭端口，回调 onStopped */
    public void shutdown() {
        ServerSocket ss;
        ExecutorService p;
        synchronized (this) {
            if (!running) return;
            running = false;
            starting = false;
            ss = serverSocket;
            p = pool;
            serverSocket = null;
            pool = null;
        }
        try {
            ss.close();
        } catch (IOException e) {
        }
        p.shutdown();
        if (listener != null) listener.onStopped();
    }

    public boolean isRunning() {
        return running;
    }

    /** 实际监听的地址 */
    public InetAddress getInetAddress() {
        ServerSocket ss = serverSocket;
        return ss != null ? ss.getInetAddress() : inetAddress;
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(timeoutMs);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String line = readLine(in);
            if (line == null) return;
            String[] parts = line.trim().split(" +");
            if (parts.length < 2) return;
            Request request = new Request(parts[0].toUpperCase(), parts[1]);
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) request.headers.add(new Header(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
            }
            // Only a body sized by Content-Length is read. A chunked request body, which
            // httpcore's connection layer decodes, is left unread here, so such a request reaches
            // its handler with a null entity.
            Header[] lengths = request.getHeaders("Content-Length");
            if (lengths.length > 0) {
                int n = Integer.parseInt(lengths[0].getValue().trim());
                byte[] body = new byte[n];
                int got = 0;
                while (got < n) {
                    int r = in.read(body, got, n - got);
                    if (r < 0) break;
                    got += r;
                }
                request.entity = new InputStreamEntity(new ByteArrayInputStream(body, 0, got), got, null);
            }
            Response response = new Response();
            dispatch(request, response);
            writeResponse(request, response, out);
        } catch (Exception e) {
        } finally {
            closeQuietly(socket);
        }
    }

    private void dispatch(Request request, Response response) {
        HttpContext context = new HttpContext() {
        };
        try {
            String path = request.uri;
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            path = URLDecoder.decode(path, "UTF-8");
            RequestHandler handler = handlers.get(path);
            if (handler != null) {
                if (!allows(handler, request.method)) {
                    response.setStatusCode(405);
                    response.setEntity(new StringEntity("Method Not Allowed", "utf-8"));
                    return;
                }
            } else if (website != null && website.intercept(request, context)) {
                handler = website;
            } else {
                response.setStatusCode(404);
                response.setEntity(new StringEntity("Not Found", "utf-8"));
                return;
            }
            if (filter != null) {
                filter.doFilter(handler, request, response, context);
            } else {
                handler.handle(request, response, context);
            }
        } catch (Exception e) {
            response.headers.clear();
            response.setStatusCode(500);
            response.setEntity(new StringEntity(String.valueOf(e.getMessage()), "utf-8"));
        }
    }

    // handle 方法上的 @RequestMapping 列出的请求方法；没有标注时都接受
    private static boolean allows(RequestHandler handler, String method) {
        try {
            Method m = handler.getClass().getMethod("handle", org.apache.httpcore.HttpRequest.class, HttpResponse.class, HttpContext.class);
            RequestMapping mapping = m.getAnnotation(RequestMapping.class);
            if (mapping == null || mapping.method().length == 0) return true;
            for (RequestMethod rm : mapping.method()) {
                if (rm.name().equals(method)) return true;
            }
            return false;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    private static void writeResponse(Request request, Response response, OutputStream out) throws IOException {
        HttpEntity entity = response.entity;
        if (entity != null) {
            if (!response.has("Content-Type") && entity.getContentType() != null) {
                response.headers.add(entity.getContentType());
            }
            if (!response.has("Content-Length") && entity.getContentLength() >= 0) {
                response.headers.add(new Header("Content-Length", Long.toString(entity.getContentLength())));
            }
        } else if (!response.has("Content-Length")) {
            response.headers.add(new Header("Content-Length", "0"));
        }
        response.setHeader("Connection", "close");
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        for (Header h : response.headers) {
            sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
        if (entity != null) {
            if ("HEAD".equals(request.method)) {
                entity.getContent().close();
            } else {
                entity.writeTo(out);
            }
        }
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            // Any status not listed gets the phrase "Status" in this stub. httpcore's
            // EnglishReasonPhraseCatalog supplies the standard phrase for every defined code.
            default: return "Status";
        }
    }

    // 读一行（到 \n 为止，去掉 \r），连接结束且没读到内容时为 null
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') buf.write(c);
        }
        if (c < 0 && buf.size() == 0) return null;
        return buf.toString("ISO-8859-1");
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Every request in this stub is entity-enclosing, whatever its method, and its entity stays
     * null when no Content-Length arrived. httpcore's default request factory gives the
     * entity-enclosing type only to methods that carry a body, such as POST and PUT. So an
     * instanceof check on a GET request succeeds here but fails there.
     */
    private static class Request implements HttpEntityEnclosingRequest {
        final String method;
        final String uri;
        final List<Header> headers = new ArrayList<>();
        HttpEntity entity;

        Request(String method, String uri) {
            this.method = method;
            this.uri = uri;
        }

        @Override
        public RequestLine getRequestLine() {
            return new RequestLine(method, uri);
        }

        @Override
        public Header[] getHeaders(String name) {
            List<Header> found = new ArrayList<>();
            for (Header h : headers) {
                if (h.getName().equalsIgnoreCase(name)) found.add(h);
            }
            return found.toArray(new Header[0]);
        }

        @Override
        public HttpEntity getEntity() {
            return entity;
        }
    }

    private static class Response implements HttpResponse {
        int status = 200;
        final List<Header> headers = new ArrayList<>();
        HttpEntity entity;

        @Override
        public void setStatusCode(int code) {
            status = code;
        }

        @Override
        public void setEntity(HttpEntity entity) {
            this.entity = entity;
        }

        @Override
        public void addHeader(String name, String value) {
            headers.add(new Header(name, value));
        }

        @Override
        public void setHeader(String name, String value) {
            // Every header with this name is removed, case-insensitively, and the new one is
            // appended last. httpcore's setHeader instead replaces only the first match, in its
            // place, and leaves any later duplicates.
            for (Iterator<Header> it = headers.iterator(); it.hasNext(); ) {
                if (it.next().getName().equalsIgnoreCase(name)) it.remove();
            }
            headers.add(new Header(name, value));
        }

        boolean has(String name) {
            for (Header h : headers) {
                if (h.getName().equalsIgnoreCase(name)) return true;
            }
            return false;
        }
    }
}
