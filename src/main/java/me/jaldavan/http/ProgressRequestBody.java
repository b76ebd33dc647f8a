/*
 * Wraps an OkHttp request body so that the bytes written while sending it are counted and turned
 * into percentage callbacks. writeTo routes the delegate body through a forwarding sink built by
 * wrapSink. Each write passes the bytes on first, then reports the new percentage to the listener
 * when it changes. Length and type come straight from the delegate.
 */
package me.jaldavan.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InterruptedIOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    private final RequestBody requestBody;
    private final ProgressListener listener;
    private BufferedSink bufferedSink;


    public ProgressRequestBody(RequestBody requestBody, ProgressListener progressListener) {
        this.requestBody = requestBody;
        this.listener = progressListener;
    }

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            private long bytesWritten = 0;
            private long totalLength = 0;
            private int lastPercent = -1;
            // Whole-percent changes are kept at least this many milliseconds apart by sleeping in
            // the writing thread.
            private long minIntervalMs = 20;
            // Starts at 0, so the first report never waits.
            private long lastTime;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The length is fetched lazily and asked for again while it stays zero or
                // negative.
                if (totalLength <= 0) {
                    totalLength = contentLength();
                }
                bytesWritten += byteCount;
                if (listener != null && totalLength > 0) {
                    // Float math avoids integer division, e.g. 512 of 2048 bytes gives 25. With an
                    // unknown or zero length no progress is reported.
                    int percent = (int) (1.0f * bytesWritten / totalLength * 100);
                    if (percent != lastPercent) {
                        try {
                            long time = System.currentTimeMillis() - lastTime;
                            // If 5 ms have passed since the last report the write sleeps 15 ms; a
                            // gap of 20 ms or more adds no delay.
                            if (time > 0 && time < minIntervalMs) {
                                try {
                                    Thread.sleep(minIntervalMs - time);
                                } catch (InterruptedException e) {
                                    // Restores the interrupt flag and aborts the write as an I/O
                                    // error; the catch below rethrows it so the generic handler
                                    // does not swallow it.
                                    Thread.currentThread().interrupt();
                                    throw new InterruptedIOException();
                                }
                            }
                            lastTime = System.currentTimeMillis();
                        } catch (InterruptedIOException e) {
                            throw e;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lastPercent = percent;
                        listener.progress(percent);
                    }
                }
            }
        };
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A fresh wrapping sink is built from each sink given, so every call writes into its own sink.
        //包装完成的BufferedSink
        bufferedSink = Okio.buffer(wrapSink(sink));
        //写入
        requestBody.writeTo(bufferedSink);
        //必须调用flush，否则最后一部分数据可能不会被写入
        bufferedSink.flush();
    }

}
