// Stand-in for AndServer 1.1's repackaged httpcore class org.apache.httpcore.entity.ContentType, written for this app's calls; not the library's code.
package org.apache.httpcore.entity;

import java.nio.charset.Charset;

public final class ContentType {
    private final String mimeType;
    private final Charset charset;

    private ContentType(String mimeType, Charset charset) {
        this.mimeType = mimeType;
        this.charset = charset;
    }

    public static ContentType create(String mimeType, Charset charset) {
        return new ContentType(mimeType, charset);
    }

    /** Content-Type 头的值，例如 "text/plain; charset=UTF-8" */
    @Override
    public String toString() {
        return charset == null ? mimeType : mimeType + "; charset=" + charset.name();
    }
}
