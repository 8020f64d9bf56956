// Stand-in for the mp3recorder library's com.czt.mp3recorder.util.LameUtil (a JNI wrapper around LAME),
// written for this app's calls; not the library's code. It hands on to jump3r's pure-Java LAME encoder.
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

/** 一次只有一个编码器：init 之后 encode 若干次，flush 收尾，close 释放 */
public class LameUtil {
    private static LameEncoder encoder;
    private static int channels;

    /**
     * @param inSamplerate  输入 PCM 采样率
     * @param inChannel     输入声道数（1 或 2）
     * @param outSamplerate 输出 MP3 采样率
     * @param outBitrate    输出码率（kbps）
     * @param quality       LAME 质量 0（最好）..9（最快）
     */
    public static void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        AudioFormat source = new AudioFormat(inSamplerate, 16, inChannel, true, false);
        encoder = new LameEncoder(source, outBitrate, LameEncoder.CHANNEL_MODE_AUTO, quality, false);
        if (outSamplerate > 0 && outSamplerate != inSamplerate) {
            encoder.setFormat(source, new AudioFormat(outSamplerate, 16, inChannel, true, false));
        }
        channels = inChannel;
    }

    /**
     * 编码 samples 个采样（每声道）：单声道只用 bufferLeft，双声道左右各一个数组。
     * @return 写入 mp3buf 的字节数
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            pcm[p++] = (byte) bufferLeft[i];
            pcm[p++] = (byte) (bufferLeft[i] >> 8);
            if (channels == 2) {
                pcm[p++] = (byte) bufferRight[i];
                pcm[p++] = (byte) (bufferRight[i] >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /** 写出编码器中剩下的帧，返回写入 mp3buf 的字节数 */
    public static int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public static void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
