/*
 * Adapts a USB file to InputStream by keeping its own absolute read position and passing it, with
 * a ByteBuffer limited to the bytes left, to each usbFile.read call. Reads, skip and seek all
 * bound the position by getLength(), so once it reaches the end every read returns -1.
 */
package com.app.share;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * USB虚拟文件流类,用于文件流读操作
 */
public class UsbFileStream extends InputStream {

    private final UsbFile usbFile;

    /**
     * Absolute byte offset shared by every read, skip and seek; starts at 0.
     */
    private long position;

    public UsbFileStream(UsbFile usbFile) {
        this.usbFile = usbFile;
        if(usbFile.isDirectory()) {
            throw new UnsupportedOperationException("当前文件是目录，不能读取!");
        }
    }


    @Override
    public int read() {
        if(position >= usbFile.getLength()) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.allocate(512);
        // Limit 1 requests a single byte; & 0xFF below keeps a 0xFF byte at 255 rather than -1.
        buffer.limit(1);
        usbFile.read(position, buffer);
        ++position;
        buffer.flip();
        return buffer.get() & 0xFF;
    }

    @Override
    public int read(byte[] bytes) {
        if(position >= usbFile.getLength()) {
            return -1;
        }
        // Example: length 1000, position 900, a 512-byte array gives readLength 100; the call
        // returns 100 and the next returns -1.
        long readLength = Math.min(bytes.length, usbFile.getLength() - position);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.limit((int) readLength);
        usbFile.read(position, buffer);
        position += readLength;
        return (int) readLength;
    }

    @Override
    public int read(byte[] bytes, int offset, int count) {
        if(position >= usbFile.getLength()) {
            return -1;
        }
        long readLength = Math.min(count, usbFile.getLength() - position);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Position and limit restrict the read to bytes[offset, offset + readLength).
        buffer.position(offset);
        buffer.limit(offset + ((int) readLength));
        usbFile.read(position, buffer);
        position += readLength;
        return (int) readLength;
    }

    // skips forward from the current position, bounded by the file length
    @Override
    public long skip(long byteCount) {
        // Returns the number of bytes skipped; 0 for a negative count or at the end.
        long skipped = Math.max(0, Math.min(byteCount, usbFile.getLength() - position));
        position += skipped;
        return skipped;
    }

    // moves to the given absolute position, bounded by the file length
    public long seek(long offset) {
        // An offset beyond the length becomes the length, so the next read returns -1.
        position = Math.min(offset, usbFile.getLength());
        return position;
    }

    @Override
    public int available() throws IOException {
        return super.available();
    }

    @Override
    public void close() throws IOException {
        // Releases the USB file before the base stream close.
        usbFile.close();
        super.close();
    }

}
