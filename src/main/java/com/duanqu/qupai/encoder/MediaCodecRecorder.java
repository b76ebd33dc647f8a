/*
 * Encodes frames drawn on an EGL surface into H.264 through MediaCodec and hands the output to a
 * PacketWriter. The surface calls onSurfaceStartRendering, which records the start time, and then
 * onSurfaceRendered for each frame, which queues a timestamp and drains the encoder. Encoded
 * frames are paired in order with queued timestamps, and frames before the first key frame are
 * dropped. start must be given a writer before frames arrive. stop sets surface flag 8 and blocks
 * on this object's monitor until a rendered callback sees that flag with at least one frame
 * written. It then finishes and disposes the writer.
 */
package com.duanqu.qupai.encoder;

import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.duanqu.qupai.android.media.render.egl.EglSurface;
import com.duanqu.qupai.android.media.render.egl.EglSurface.SurfaceCallback;
import com.duanqu.qupai.common.DurationLimitable;
import com.duanqu.qupai.common.ThreadUtil;
import com.duanqu.qupai.recorder.PacketWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class MediaCodecRecorder implements SurfaceCallback,
		DurationLimitable {
	private static final int IFRAME_INTERVAL = 1; // 1 seconds
	private static final String TAG = "MediaCodecRecoder";
	private static final String MIME_TYPE = "video/avc";
	private MediaCodec mEncoder;
	private byte[] mConfigData = null;
	private PacketWriter mWriter = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private Matrix mMatrix = new Matrix();
	private long mStartTime = 0;
	private int mFrameCount = 0;
	EglSurface mQpEglSurface = null;
	private long mDuration = 0;
	private long mDurationLimit = 0;
	/**
	 * Integer division gives 33 ms, added to the last frame's time so mDuration covers that
	 * frame's display span.
	 */
	private long mTimeInterval = 1000 / 30;
	private boolean mDurationLimitReached = false;
	private ProgressListener mProgressListener = null;
	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private boolean mIsRecording = false;
	/**
	 * Holds one entry per rendered frame, in microseconds since start; each non-config output
	 * buffer removes one, whether or not it is written.
	 */
	Queue<Long> timestamp_que = new LinkedList<Long>();

	public MediaCodecRecorder(int width, int height, int mEncodeBitRateFactor,
			int frameRate, int encodeBitRate) {
		Log.i(TAG, "Media codec recorder resolution is " + width + "/" + height
				+ ".");
		// This is int arithmetic, evaluated left to right. For 640x480, factor 30 and
		// encodeBitRate 8 it gives 307200*8*3/2*30/8 = 13,824,000. An encodeBitRate of 0 throws
		// ArithmeticException.
		int bitRate = width * height * 8 * 3 / 2 * mEncodeBitRateFactor
				/ encodeBitRate;
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE,
				width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_WIDTH, width);
		format.setInteger(MediaFormat.KEY_HEIGHT, height);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

		try {
			mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// MediaCodec needs createInputSurface after configure and before start, which is the order
		// kept here.
		mEncoder.configure(format, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
		mQpEglSurface = new EglSurface(mEncoder.createInputSurface(), width,
				height);
		mEncoder.start();

		mQpEglSurface.setCallback(this);
		mQpEglSurface.removeFlag(2);
		mQpEglSurface.addFlag(1);
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Drains every ready output buffer. At end of stream it waits up to a second at a time for the
	 * frame of each queued timestamp, and stops waiting when none comes.
	 */
	private void writeSampleToFile(boolean eos) {
		// The label lets an INFO_OUTPUT_BUFFERS_CHANGED status fetch the output buffer array again
		// before dequeuing more.
		eos_seek: while (true) {
			ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
			while (true) {
				int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo,
						eos && !timestamp_que.isEmpty() ? 1000000 : 0);
				switch (encoderStatus) {
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					// This is the only exit: no output is ready, or at end of stream nothing came
					// within a second.
					return;
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					// fetch the new output buffers
					continue eos_seek;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					// break leaves only the switch; the inner loop then dequeues again.
					break;
				default:
					if (encoderStatus < 0) {
						Log.e(TAG,
								"unexpected result from encoder.dequeueOutputBuffer: "
										+ encoderStatus);
						continue;
					}

					ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
					if (encodedData == null) {
						throw new RuntimeException("encoderOutputBuffer "
								+ encoderStatus + " was null");
					}

					// Codec config data is copied once and passed to the writer. Every later frame
					// calls configure again with the same saved bytes.
					if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						mConfigData = new byte[mBufferInfo.size];
						encodedData.position(mBufferInfo.offset);
						encodedData.get(mConfigData, 0, mBufferInfo.size);
						mWriter.configure(mWidth, mHeight, mConfigData);
					} else {
						mWriter.configure(mWidth, mHeight, mConfigData);

						// Removing even for dropped frames keeps each timestamp paired with its
						// own output buffer; an empty queue here throws NoSuchElementException.
						long videoTime = timestamp_que.remove();
						// Once the limit is reached, frames are written only while none has been
						// written yet.
						if (!mDurationLimitReached || mFrameCount <= 0) {
							boolean keyFrame = ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0);
							// frames before the first key frame are dropped
							if (keyFrame || mFrameCount != 0) {
								if (mFrameCount == 0)
									Log.e("DEV3",
											"First video frame available is at "
													+ System.nanoTime() / 1000000);

								mFrameCount++;
								// videoTime is in microseconds, so 2,000,000 µs gives 2000 + 33 =
								// 2033 ms.
								mDuration = videoTime / 1000 + mTimeInterval;
								// The frame that empties the queue at end of stream is passed to
								// the writer with the final flag true.
								if (eos && timestamp_que.isEmpty()) {
									mWriter.write(encodedData, mBufferInfo.size,
											mBufferInfo.offset, videoTime,
											keyFrame, true);
								} else {
									mWriter.write(encodedData, mBufferInfo.size,
											mBufferInfo.offset, videoTime,
											keyFrame, false);
								}
							}
						}
					}

					// Config buffers and dropped frames are released too, so the codec gets every
					// buffer back.
					mEncoder.releaseOutputBuffer(encoderStatus, false);
					break;
				}
			}
		}
	}

	public Matrix getDisplayMatrix() {
		return mMatrix;
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

	public int getHeight() {
		return mHeight;
	}

	public EglSurface getInputSurface() {
		return mQpEglSurface;
	}

	public int getWidth() {
		return mWidth;
	}

	@Override
	public void onSurfaceRendered() {
		boolean eos = false;
		synchronized (this) {
			// Flag 8 is added by stop, so this frame's drain runs in end-of-stream mode.
			if ((mQpEglSurface.getFlag() & 8) != 0) {
				eos = true;
			}
			long curTime = System.nanoTime() / 1000 - mStartTime;
			timestamp_que.add(curTime);
			if (mProgressListener != null) {
				// curTime is in microseconds; the listener gets milliseconds.
				mProgressListener.onProgress(curTime / 1000);
				if (mDurationLimit != 0 && !mDurationLimitReached) {
					// mDuration comes from the previous drain, so the limit is checked before this
					// frame's output is counted; a limit of 0 means no limit.
					if (mDuration >= mDurationLimit) {
						mProgressListener.onLimitReached();
						mDurationLimitReached = true;
					}
				}
			}
			writeSampleToFile(eos);

			// Recording ends only once a frame has been written. Until then stop keeps waiting and
			// later frames retry.
			if (eos && mFrameCount > 0) {
				mQpEglSurface.removeFlag(8);
				mQpEglSurface.removeFlag(2);
				mIsRecording = false;
				// Wakes stop, which waits on this same monitor.
				notifyAll();
			}
		}
	}

	@Override
	public void onSurfaceStartRendering() {
		synchronized (this) {
			// Set before any frame is rendered, so stop waits for the end-of-stream frame instead
			// of returning at once.
			mIsRecording = true;
			notifyAll();
			mStartTime = System.nanoTime() / 1000;
		}
	}

	public void release() {
		if (mEncoder != null) {
			// The input is a surface, so end of stream is signalled here instead of through a
			// queued buffer; nulling the encoder makes a second release do nothing.
			mEncoder.signalEndOfInputStream();
			mEncoder.stop();
			mEncoder.release();
			mEncoder = null;
		}
	}

	public void setDisplayMatrix(Matrix matrix) {
		mMatrix.set(matrix);
	}

	@Override
	public void setDurationLimit(long durationMS) {
		mDurationLimit = durationMS;
	}

	@Override
	public void setProgressListener(ProgressListener l) {
		synchronized (this) {
			mProgressListener = l;
		}
	}

	/**
	 * The writer is set outside the lock, so it must be assigned before frames reach
	 * writeSampleToFile.
	 */
	public void start(PacketWriter writer) {
		mWriter = writer;
		synchronized (this) {
			mFrameCount = 0;
			mDurationLimitReached = false;
			mQpEglSurface.addFlag(4);
		}
	}

	public void stop() {
		long startStopTime = System.nanoTime() / 1000000;
		synchronized (this) {
			mQpEglSurface.addFlag(8);
			// Loops rather than waiting once, so only onSurfaceRendered clearing mIsRecording ends
			// the wait.
			while (mIsRecording) {
				ThreadUtil.wait(this);
			}
			// Re-entering this monitor from inside the synchronized block is allowed, since Java
			// locks are reentrant.
			setProgressListener(null);
		}
		// The writer is finished after the lock is released, so no rendered callback can still be
		// using it.
		mWriter.writeEOS();
		mWriter.dispose();
		mWriter = null;
		long stopDuration = System.nanoTime() / 1000000 - startStopTime;
		Log.i(TAG, "It takes " + stopDuration + "ms to stop video recorder!");
		Log.i(TAG, "Frame count = " + mFrameCount + ", duration = " + mDuration
				+ "ms!");
	}
}
