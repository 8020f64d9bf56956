/*
 * A multipart entity that reports upload progress: writeTo wraps the target stream in a counting
 * filter, which calls the listener each time at least 100 KB more have been written. The boundary
 * is kept so that HttpApi can put the same value into the Content-Type header.
 */
package com.app.share;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Consts;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 带上传进度回调的multipart实体
 */
public class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressListener listener;
    private String boundary="";
    public ProgressMultipartEntity(String strBoundary,final ProgressListener listener) {
        super(HttpMultipartMode.BROWSER_COMPATIBLE, strBoundary, Consts.UTF_8);
        this.listener = listener;
        this.boundary = strBoundary;
    }

    public String getBoundary(){
        return boundary;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, this.listener));

    }

    public static interface ProgressListener {
        void onProgress(long progress);
    }

    public static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long count;
        private long lagRestriction=1024*100;  //采用间隔限制法，间隔100KB发送一次消息
        private long lastCount;
        public ProgressOutputStream(final OutputStream out,
                                    final ProgressListener listener) {
            super(out);
            this.listener = listener;
            count=0;
        }

        /**
         * Overridden because FilterOutputStream's default forwards arrays one byte at a time. The
         * count covers part headers and boundaries as well as file data. With 4 KB writes, the
         * listener fires at 102400 bytes and then at 204800, and a final stretch under 100 KB is
         * not reported.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException {

            out.write(buffer, offset, length);
            count += length;
            if (count-lastCount >= lagRestriction) {
                lastCount=count;
                // The listener runs on the thread that writes the request body, and it must be
                // non-null by the time this threshold is reached.
                this.listener.onProgress(count);
            }

        }

        public void write(int b) throws IOException {
            out.write(b);
            count++;
            if ((count-lastCount) >= lagRestriction) {
                lastCount=count;
                this.listener.onProgress(count);
            }
        }
    }
}
