// Stand-in for AndServer 1.1's repackaged httpcore interface org.apache.httpcore.HttpEntity, written for this app's calls; not the library's code.
package org.apache.httpcore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpEntity {
    /** 长度未知时为 -1 */
    long getContentLength();

    /** Content-Type 头，可为 null */
    Header getContentType();

    InputStream getContent() throws IOException;

    void writeTo(OutputStream out) throws IOException;
}
