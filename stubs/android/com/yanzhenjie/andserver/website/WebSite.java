// Stand-in for AndServer 1.1's interface com.yanzhenjie.andserver.website.WebSite, written for this app's calls; not the library's code.
package com.yanzhenjie.andserver.website;

import com.yanzhenjie.andserver.RequestHandler;

import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.protocol.HttpContext;

/** 网站：没有注册处理器的路径交给它，intercept 为 true 时由它应答 */
public interface WebSite extends RequestHandler {
    boolean intercept(HttpRequest request, HttpContext context);
}
