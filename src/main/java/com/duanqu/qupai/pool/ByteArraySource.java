/*
 * Supplies a byte array view of some underlying data.
 */
package com.duanqu.qupai.pool;

public interface ByteArraySource {

    byte[] getByteArray();

}
