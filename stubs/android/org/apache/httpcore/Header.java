// Stand-in for AndServer 1.1's repackaged httpcore type org.apache.httpcore.Header, written for this app's calls; not the library's code.
package org.apache.httpcore;

public class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
