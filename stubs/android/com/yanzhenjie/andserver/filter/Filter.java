// Stand-in for AndServer 1.1's interface com.yanzhenjie.andserver.filter.Filter, written for this app's calls; not the library's code.
package com.yanzhenjie.andserver.filter;

import com.yanzhenjie.andserver.RequestHandler;

import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.protocol.HttpContext;

import java.io.IOException;

/** 包在处理器外面：由它决定是否、如何调用 handler */
public interface Filter {
    void doFilter(RequestHandler handler, HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException;
}
