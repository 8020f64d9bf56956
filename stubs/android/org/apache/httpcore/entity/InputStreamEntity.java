// Stand-in for AndServer 1.1's repackaged httpcore class org.apache.httpcore.entity.InputStreamEntity, written for this app's calls; not the library's code.
package org.apache.httpcore.entity;

import org.apache.httpcore.Header;
import org.apache.httpcore.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 从流读出的内容，只能写出一次；写完后关闭流 */
public class InputStreamEntity implements HttpEntity {
    private final InputStream content;
    private final long length;
    private final ContentType contentType;

    /** 长度未知：写到流结束为止 */
    public InputStreamEntity(InputStream in, ContentType contentType) {
        this(in, -1, contentType);
    }

    /** length 为 -1 时写到流结束，否则只写 length 字节 */
    public InputStreamEntity(InputStream in, long length, ContentType contentType) {
        // Unlike httpcore, which rejects a null stream with an IllegalArgumentException, this stub
        // stores a null stream without a check.
        this.content = in;
        this.length = length;
        this.contentType = contentType;
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public Header getContentType() {
        return contentType == null ? null : new Header("Content-Type", contentType.toString());
    }

    @Override
    public InputStream getContent() {
        return content;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            long left = length;
            while (length < 0 || left > 0) {
                int n = content.read(buf, 0, length < 0 ? buf.length : (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        } finally {
            content.close();
        }
    }
}
