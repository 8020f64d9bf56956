// Stand-in for AndServer 1.1's class com.yanzhenjie.andserver.filter.HttpCacheFilter, written for this app's calls; not the library's code.
package com.yanzhenjie.andserver.filter;

import com.yanzhenjie.andserver.RequestHandler;

import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.protocol.HttpContext;

import java.io.IOException;

/**
 * 缓存过滤器。本应用的处理器和网站都不提供 ETag/最后修改时间的查询，
 * 因此这里不做缓存协商，直接交给处理器（DownHandler 自己写缓存相关的头）。
 */
public class HttpCacheFilter implements Filter {
    @Override
    public void doFilter(RequestHandler handler, HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        handler.handle(request, response, context);
    }
}
