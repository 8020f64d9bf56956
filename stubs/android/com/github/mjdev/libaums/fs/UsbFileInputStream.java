// Stand-in for libaums' com.github.mjdev.libaums.fs.UsbFileInputStream, written for this app's calls; not the library's code.
package com.github.mjdev.libaums.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** 从头顺序读一个 UsbFile */
public class UsbFileInputStream extends InputStream {
    private final UsbFile file;
    private long position;

    public UsbFileInputStream(UsbFile file) {
        if (file.isDirectory()) throw new UnsupportedOperationException("cannot read a directory");
        this.file = file;
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        long left = file.getLength() - position;
        if (left <= 0) return -1;
        int n = (int) Math.min(len, left);
        ByteBuffer buffer = ByteBuffer.wrap(b, off, n);
        file.read(position, buffer);
        position += n;
        return n;
    }

    @Override
    public long skip(long n) {
        long skipped = Math.max(0, Math.min(n, file.getLength() - position));
        position += skipped;
        return skipped;
    }

    @Override
    public int available() {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, file.getLength() - position));
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
