package me.jaldavan.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps another request body and reports upload progress as a whole percent, delegating length,
 * type and bytes to the wrapped body.
 */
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
            private long minIntervalMs = 20;
            private long lastTime;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The length is fetched lazily on the first write; while it stays zero or negative
                // it is fetched again on every write.
                if (totalLength <= 0) {
                    totalLength = contentLength();
                }
                bytesWritten += byteCount;
                if (listener != null) {
                    // Float math avoids integer division, e.g. 512 of 2048 bytes gives 25. With an
                    // unknown length of -1 the result is negative or meaningless.
                    int percent = (int) (1.0f * bytesWritten / totalLength * 100);
                    // The listener fires only when the whole percent changes, so at most about 101
                    // calls per upload.
                    if (percent != lastPercent) {
                        try {
                            long time = System.currentTimeMillis() - lastTime;
                            // Throttles calls to at least 20 ms apart by sleeping on the writing
                            // thread, which slows the upload itself.
                            if (time > 0 && time < minIntervalMs) {
                                try {
                                    Thread.sleep(minIntervalMs - time);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            lastTime = System.currentTimeMillis();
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
        // The wrapping sink is built once from the first sink given and reused; a later call with
        // a different sink still writes into the first one.
        if (bufferedSink == null) {
            //包装完成的BufferedSink
            bufferedSink = Okio.buffer(wrapSink(sink));
        }
        //写入
        requestBody.writeTo(bufferedSink);
        //必须调用flush，否则最后一部分数据可能不会被写入
        bufferedSink.flush();
    }

}
