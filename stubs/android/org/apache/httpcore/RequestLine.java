// Stand-in for AndServer 1.1's repackaged httpcore type org.apache.httpcore.RequestLine, written for this app's calls; not the library's code.
package org.apache.httpcore;

public class RequestLine {
    private final String method;
    private final String uri;

    public RequestLine(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    /** 路径加查询串，例如 "/downhandler?filepath=..." */
    public String getUri() {
        return uri;
    }
}
