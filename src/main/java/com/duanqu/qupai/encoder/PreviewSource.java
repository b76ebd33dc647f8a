/*
 * Receives camera preview frames as pooled byte buffers and either keeps the newest one or, while
 * recording, hands each one to a VideoWriter with a microsecond timestamp. Before recording, each
 * enqueued frame replaces and releases the previously held _LastSample; the first one posts a
 * ready message, and start() requires that ready flag. start() and stop() post messages to the
 * preview handler made in setBuffersGeometry, then block on this object's monitor until
 * doRecordStart or doRecordStop flips _Recording. doRecordStart writes the held frame first and
 * clears it, so after stop() the next frame signals ready again.
 */
package com.duanqu.qupai.encoder;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.android.camera.BufferProducer;
import com.duanqu.qupai.common.DurationLimitable;
import com.duanqu.qupai.common.Preconditions;
import com.duanqu.qupai.common.ThreadUtil;
import com.duanqu.qupai.pool.BufferPool;
import com.duanqu.qupai.pool.ByteArraySource;
import com.duanqu.qupai.pool.ByteBufferAllocator;
import com.duanqu.qupai.pool.PooledByteBuffer;
import com.duanqu.qupai.recorder.VideoWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PreviewSource implements BufferProducer, BufferPool.BufferPoolListener, DurationLimitable {
    private static final String TAG = "PreviewSource9";
    private final LumaRangeDetector _ColorDetector = new LumaRangeDetector();

    private static final int WHAT_RECORD_START = 0;
    private static final int WHAT_RECORD_STOP = 1;
    private static final int WHAT_READY = 3;

    private BufferProducer.BufferAvailableListener _OnBufferAvailableListener;

    /**
     * Handler(Callback) binds to the looper of the thread that constructs this object, so onReady
     * runs on that thread.
     */
    private final Handler _UIHandler = new Handler(CALLBACK);
    private Handler _PreviewHandler;

    private int _Width;
    private int _Height;

    private final BufferPool<PooledByteBuffer> _Alloc;

    private PooledByteBuffer _LastSample;

    private VideoWriter _Writer;

    private boolean _Recording;

    private long _RecordStartTimestamp;

    private boolean _Ready;

    private long mDurationLimit = 0; /* in ms */
    private long mDuration = 0;
    /**
     * One frame period in ms at 30 fps; integer division makes it 33, and writeSample adds it to
     * the elapsed time to get mDuration.
     */
    private long mTimeInterval = 1000 / 30;
    private boolean mDurationLimitReached = false;
    private ProgressListener mProgressListener = null;

    private final Matrix _DisplayMatrix = new Matrix();

    private final Rect _DataCrop = new Rect();

    /**
     * Static, so the instance arrives in msg.obj, which sendToUIHandler and sendToPreviewHandler
     * set to this.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            PreviewSource src = (PreviewSource)msg.obj;
            switch (msg.what) {
                case WHAT_READY:
                    src.onReady();
                    break;
                default:
                    throw new IllegalArgumentException("invalid message: " + msg.what);
            }
            return true;
        }
    };

    private static final Handler.Callback PREVIEW_CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            PreviewSource src = (PreviewSource)msg.obj;
            switch (msg.what) {
                case WHAT_RECORD_START:
                    src.doRecordStart();
                    break;
                case WHAT_RECORD_STOP:
                    src.doRecordStop();
                    break;
                default:
                    throw new IllegalArgumentException("invalid message: " + msg.what);
            }
            return true;
        }
    };

    public PreviewSource(int width, int height, RectF dataCrop, Matrix display, int bufferNum) {
        _Width = width;
        _Height = height;

        // Bytes for one NV21 frame: 640x480 gives 640*480*3/2 = 460800, and with bufferNum 3 the
        // pool totals 1382400.
        final int capacity = width * height * 3 / 2;
        final int heapSize = capacity * bufferNum;

        //below is hack for growing heap
        try {
            // Allocates and drops one array as large as the whole pool; any Throwable, including
            // OutOfMemoryError, is only logged, so construction continues.
            byte[] bytes = new byte[heapSize];
            Log.e(TAG, "heap grown: " + bytes.toString());
        }catch(Throwable throwable) {
            Log.e(TAG, "growing-heap hack failed", throwable);
        }

        _Alloc = new BufferPool<PooledByteBuffer>(
                new ByteBufferAllocator(capacity, false), this, bufferNum);

        // Crop edges are cast to int, so left 12.7 becomes 12.
        _DataCrop.set((int)dataCrop.left, (int)dataCrop.top
                , (int)dataCrop.right, (int)dataCrop.bottom);

        _ColorDetector.reset(width, height);

        _DisplayMatrix.set(display);
        // preTranslate applies the crop offset before the display matrix: with crop left 80 and
        // top 0, the crop point (0,0) goes through display as (80,0).
        _DisplayMatrix.preTranslate(_DataCrop.left, _DataCrop.top);
    }

    private void doRecordStart() {
        Preconditions.assertNotNull(_LastSample);
        Preconditions.assertFalse(_Recording);

        // Microseconds; writeSample subtracts this value, so the frame written just below gets a
        // timestamp near 0.
        _RecordStartTimestamp = System.nanoTime() / 1000;

        // Setting the flag and notifying under the monitor wakes start(), which waits in a loop
        // for this flag.
        synchronized (this) {
            _Recording = true;
            notifyAll();
        }

        writeSample(_LastSample);

        _LastSample = null;
    }

    private void doRecordStop() {
        // While recording, enqueueBuffer writes frames instead of saving them, so _LastSample must
        // still be null here.
        Preconditions.assertNull(_LastSample);
        Preconditions.assertTrue(_Recording);

        synchronized (this) {
            _Recording = false;
            notifyAll();
        }
    }

    private void onReady() {
        _Ready = true;
    }

    private void saveSample(final PooledByteBuffer buffer) {
        boolean ready = false;
        // Locked so takePicture never compresses a buffer while it is being released; ready is
        // true only when no frame was held, that is, for the first frame after construction or
        // after doRecordStart cleared it.
        synchronized (this) {
            if (_LastSample != null) {
                _LastSample.release();
            } else {
                ready = true;
            }
            _LastSample = buffer;
        }

        if (ready) {
            sendToUIHandler(WHAT_READY);
        }
    }

    private void sendToPreviewHandler(final int what){
        _PreviewHandler.obtainMessage(what, this).sendToTarget();
    }

    private void sendToUIHandler(final int what) {
        _UIHandler.obtainMessage(what, this).sendToTarget();
    }

    private void writeSample(final PooledByteBuffer buffer) {
        Log.v(TAG, "recording frame " + buffer);
        // Once the limit is hit, frames go back to the pool unwritten until start() clears the
        // flag.
        if (mDurationLimitReached) {
            buffer.release();
            return;
        }

        // Elapsed microseconds; mDuration is that value in ms plus one frame period, so 2000000 us
        // gives 2000 + 33 = 2033 ms.
        final long timestamp = System.nanoTime() / 1000 - _RecordStartTimestamp;
        mDuration = (timestamp / 1000 + mTimeInterval);
        _Writer.write(buffer, timestamp);

        if (mProgressListener != null) {
            mProgressListener.onProgress(timestamp / 1000); //in ms

            // The limit is in ms and the timestamp in us, hence the *1000: a 10000 ms limit fires
            // at the first frame at or past 10000000 us. A limit of 0 disables the check, which
            // runs only when a progress listener is set.
            if ((mDurationLimit != 0) && (!mDurationLimitReached) && (timestamp >= mDurationLimit * 1000)) {
                mProgressListener.onLimitReached();
                mDurationLimitReached = true;
            }
        }
    }

    public boolean isReady() {
        return _Ready;
    }

    public int getWidth() {
        return _Width;
    }

    public int getHeight() {
        return _Height;
    }

    public Matrix getDisplayMatrix(Matrix result) {
        result.set(_DisplayMatrix);
        return result;
    }

    public Rect getDataCrop() {
        return _DataCrop;
    }

    public void setVideoWriter(VideoWriter writer) {
        _Writer = writer;
    }

    public VideoWriter getVideoWriter() {
        return _Writer;
    }

    @Override
    public void setOnBufferAvailableListener(BufferAvailableListener listener) {
        synchronized (this) {
            _OnBufferAvailableListener = listener;
        }
    }

    @Override
    public void setBuffersGeometry(int width, int height, int format) {
        // Must be called once, with the constructor's size, on a thread with a looper; that thread
        // then runs doRecordStart and doRecordStop.
        Preconditions.assertNull(_PreviewHandler);
        Preconditions.assertEquals(_Width, width);
        Preconditions.assertEquals(_Height, height);
        _PreviewHandler = new Handler(PREVIEW_CALLBACK);
    }

    @Override
    public ByteArraySource dequeueBuffer() {
        return _Alloc.allocate();
    }

    @Override
    public void cancelBuffer(ByteArraySource buffer) {
        ((PooledByteBuffer)buffer).release();
    }

    @Override
    public void enqueueBuffer(final ByteArraySource buffer) {

        // When the detector's addSample returns true, its current luma min and max are logged.
        if (_ColorDetector.addSample(buffer.getByteArray())) {
            Log.i(TAG, "color changed: min: " + _ColorDetector.getLumaValueMin() + " max: " + _ColorDetector.getLumaValueMax());
        }

        PooledByteBuffer src = (PooledByteBuffer)buffer;

        // Before recording, the frame is held for start() and takePicture; during recording it
        // goes straight to the writer.
        if (!_Recording) {
            saveSample(src);
        } else {
            writeSample(src);
        }
    }

    @Override
    public synchronized void onBufferAvailable(BufferPool<?> pool) {
        if (_OnBufferAvailableListener != null)
            _OnBufferAvailableListener.onBufferAvailable(this);
    }

    public void start() {
        Preconditions.assertFalse(_Recording);
        Preconditions.assertTrue(_Ready);
        // Cleared so that each start() needs a fresh ready signal; the limit flag is reset so that
        // the new recording writes frames again.
        _Ready = false;
        mDurationLimitReached = false;
        sendToPreviewHandler(WHAT_RECORD_START);
        // Blocks the caller until the preview thread has set _Recording in doRecordStart.
        synchronized (this) {
            while (!_Recording)
                ThreadUtil.wait(this);
        }
    }

    public void stop() {
        Preconditions.assertTrue(_Recording);
        sendToPreviewHandler(WHAT_RECORD_STOP);
        synchronized (this) {
            while (_Recording)
                ThreadUtil.wait(this);
        }
    }

    public boolean takePicture(String filename) {
        File picture = new File(filename);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(picture);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        try {
            YuvImage image;
            // Holding the lock keeps saveSample from releasing _LastSample during compression;
            // while recording _LastSample is null, so this returns false. The JPEG is cropped to
            // _DataCrop at quality 100.
            synchronized (this) {
                if (_LastSample == null)
                    return false;
                image = new YuvImage(_LastSample.getByteArray(), ImageFormat.NV21, _Width, _Height, null);
                return image.compressToJpeg(_DataCrop, 100, os);
            }
        } finally {
            try {
                // Runs on every exit from the try, including the early false return.
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setDurationLimit(long duration /* in ms */) {
        // Milliseconds; 0 means no limit, because writeSample skips the check then.
        mDurationLimit = duration;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }
}
