// Stand-in for AndServer 1.1's repackaged httpcore interface org.apache.httpcore.HttpEntityEnclosingRequest, written for this app's calls; not the library's code.
package org.apache.httpcore;

/** 带请求体（POST 等）的请求 */
public interface HttpEntityEnclosingRequest extends HttpRequest {
    HttpEntity getEntity();
}
