package com.duanqu.qupai.recorder;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Stands in for the Qupai SDK's native packet writer, which muxes encoded H.264 packets into the
 * clip file. There is no native muxer here: it keeps the stream settings, counts the packets
 * and writes nothing.
 */
public class PacketWriter {

    private static final String TAG = "PacketWriter";

    private int _Width;
    private int _Height;
    private byte[] _Config;
    private int _PacketCount;
    private boolean _Disposed;

    /**
     * Frame size and codec config (SPS/PPS); called again before every packet.
     */
    public void configure(int width, int height, byte[] config) {
        _Width = width;
        _Height = height;
        _Config = config;
    }

    /**
     * One encoded packet of size bytes at offset, with its time in microseconds.
     */
    public void write(ByteBuffer data, int size, int offset, long timeUs, boolean keyFrame, boolean last) {
        _PacketCount++;
    }

    public void writeEOS() {
        Log.i(TAG, "end of stream after " + _PacketCount + " packets, " + _Width + "x" + _Height);
    }

    public void dispose() {
        _Disposed = true;
        _Config = null;
    }
}
