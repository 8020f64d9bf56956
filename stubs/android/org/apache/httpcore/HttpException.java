// Stand-in for AndServer 1.1's repackaged httpcore class org.apache.httpcore.HttpException, written for this app's calls; not the library's code.
package org.apache.httpcore;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }
}
