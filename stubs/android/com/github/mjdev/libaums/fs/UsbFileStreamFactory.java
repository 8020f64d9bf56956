// Stand-in for libaums' com.github.mjdev.libaums.fs.UsbFileStreamFactory, written for this app's calls; not the library's code.
package com.github.mjdev.libaums.fs;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class UsbFileStreamFactory {
    /** 从头写 file 的缓冲输出流（缓冲为一个存储单元）；关闭时文件长度截到写入的字节数 */
    public static BufferedOutputStream createBufferedOutputStream(UsbFile file, FileSystem fs) {
        // When fs is null this stub falls back to a 4096-byte buffer. The libaums factory takes
        // the buffer size from fs.getChunkSize() and so needs a non-null fs.
        return new BufferedOutputStream(new FileOutput(file), fs != null ? fs.getChunkSize() : 4096);
    }

    private static class FileOutput extends OutputStream {
        private final UsbFile file;
        private long position;

        FileOutput(UsbFile file) {
            if (file.isDirectory()) throw new UnsupportedOperationException("cannot write a directory");
            this.file = file;
        }

        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            file.write(position, ByteBuffer.wrap(b, off, len));
            position += len;
        }

        @Override
        public void flush() throws IOException {
            file.flush();
        }

        @Override
        public void close() throws IOException {
            file.setLength(position);
            file.close();
        }
    }
}
