// Stand-in for AndServer 1.1's repackaged httpcore interface org.apache.httpcore.HttpResponse, written for this app's calls; not the library's code.
package org.apache.httpcore;

public interface HttpResponse {
    void setStatusCode(int code);

    void setEntity(HttpEntity entity);

    /** 追加一个响应头 */
    void addHeader(String name, String value);

    /** 替换同名响应头 */
    void setHeader(String name, String value);
}
