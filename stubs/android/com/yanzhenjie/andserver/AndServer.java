// Stand-in for AndServer 1.1's entry class com.yanzhenjie.andserver.AndServer, written for this app's calls; not the library's code.
package com.yanzhenjie.andserver;

public class AndServer {
    public static Server.Builder serverBuilder() {
        return new Server.Builder();
    }
}
