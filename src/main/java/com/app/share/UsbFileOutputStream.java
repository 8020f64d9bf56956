/*
 * Adapts a libaums UsbFile to OutputStream by writing at a tracked position that advances with
 * each write. close sets the file length to that position before closing, so content beyond it is
 * dropped.
 */
package com.app.share;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class UsbFileOutputStream extends OutputStream {

    private final UsbFile file;
    /**
     * Offset of the next write. It starts at 0, so a new stream overwrites from the beginning.
     */
    private long position;

    public UsbFileOutputStream(UsbFile file) {
        this.file = file;

        if (this.file.isDirectory()) {
            throw new UnsupportedOperationException("当前文件是目录，不能读取!");
        }
    }

    @Override
    public void write(int b) {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] { (byte) b });
        file.write(position, buffer);
        position += 1;
    }

    @Override
    public void write(byte[] b) {
        ByteBuffer buffer = ByteBuffer.wrap(b);
        file.write(position, buffer);
        position += b.length;
    }

    @Override
    public void write(byte[] b, int offset, int length) {
        // Only b[offset .. offset+length) is written; e.g. offset 4, length 10 writes bytes 4 to
        // 13.
        ByteBuffer buffer = ByteBuffer.wrap(b);
        ((Buffer) buffer).position(offset);
        ((Buffer) buffer).limit(offset + length);
        file.write(position, buffer);
        position += length;
    }

    /**
     * Clamped to the current length, e.g. seek(250) on a 100-byte file sets position 100.
     */
    public long seek(long offset) {
        // 不超过文件当前长度
        position = Math.min(offset, file.getLength());
        return position;
    }

    @Override
    public void flush() throws IOException {
        file.flush();
        super.flush();
    }

    @Override
    public void close() throws IOException {
        // Truncates to the last position, e.g. writing 10 bytes over a 100-byte file leaves 10
        // bytes.
        file.setLength(position);
        file.close();
        super.close();
    }
}
