// Stand-in for AndServer 1.1's repackaged httpcore interface org.apache.httpcore.HttpRequest, written for this app's calls; not the library's code.
package org.apache.httpcore;

public interface HttpRequest {
    RequestLine getRequestLine();

    /** 同名请求头（名字不分大小写），没有时为空数组 */
    Header[] getHeaders(String name);
}
