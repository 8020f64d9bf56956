// Stand-in for AndServer 1.1's repackaged httpcore class org.apache.httpcore.entity.StringEntity, written for this app's calls; not the library's code.
package org.apache.httpcore.entity;

import org.apache.httpcore.Header;
import org.apache.httpcore.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StringEntity implements HttpEntity {
    private final byte[] content;
    private final ContentType contentType;

    /** charset 为编码名，例如 "utf-8"；内容类型为 text/plain */
    public StringEntity(String string, String charset) {
        // A null or blank charset name throws here, unlike httpcore, which encodes with ISO-8859-1
        // and leaves the charset off the Content-Type.
        Charset cs = Charset.forName(charset);
        this.content = string.getBytes(cs);
        this.contentType = ContentType.create("text/plain", cs);
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public Header getContentType() {
        return new Header("Content-Type", contentType.toString());
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }
}
