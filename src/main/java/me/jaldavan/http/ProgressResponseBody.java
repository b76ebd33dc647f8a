/*
 * Wraps an OkHttp response body so that reading it reports download progress as whole percentages.
 * source lazily wraps the delegate's source once in a counting forwarding source. That source adds
 * up each read's byte count and calls the listener when the percentage changes or the stream ends.
 */
package me.jaldavan.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody responseBody;
    private final ProgressListener listener;
    private BufferedSource bufferedSource;
    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.listener = progressListener;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;
            long totalLength = 0;
            // Starts at -1 so the first counted read is reported, even at 0 percent.
            int lastPercent = -1;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                if(totalLength <= 0) {
                    totalLength = responseBody.contentLength();
                }
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                if (listener != null) {
                    if(bytesRead == -1) {
                        // End of stream reports 100, even when the length was never known.
                        listener.progress(100);
                    } else if (totalLength > 0) {
                        // An unknown length of -1 reports nothing until
                        // the end of stream sends 100.
                        int percent = (int) (1.0f * totalBytesRead / totalLength * 100);
                        // For example, 300 bytes of 1200 give 25, which is reported only when it
                        // differs from the last value.
                        if(percent != lastPercent) {
                            lastPercent = percent;
                            listener.progress(percent);
                        }
                    }
                }
                return bytesRead;
            }
        };
    }

    @Override
    public long contentLength() throws IOException {
        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() throws IOException {
        // Cached, so every caller reads the same stream and shares one set of counters.
        if(bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }
}
