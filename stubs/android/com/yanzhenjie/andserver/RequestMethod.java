// Stand-in for AndServer 1.1's enum com.yanzhenjie.andserver.RequestMethod, written for this app's calls; not the library's code.
package com.yanzhenjie.andserver;

public enum RequestMethod {
    GET, POST
}
