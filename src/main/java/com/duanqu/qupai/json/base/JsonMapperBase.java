/*
 * Declares the JSON operations the app needs: reading a typed value from a string, stream or file,
 * and writing one to a stream, file or string. Callers can hold this type instead of a specific
 * library, and JacksonMapper implements it.
 */
package com.duanqu.qupai.json.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class JsonMapperBase {
    public abstract  <T> T readValue(String str, Class<? extends T> type) throws IOException;
    public abstract  <T> T readValue(InputStream is, Class<? extends T> type) throws IOException;
    public abstract <T> T readValue(File file, Class<? extends T> type) throws IOException;
    public abstract  <T> void  writeValue(OutputStream os, T obj) throws IOException;
    public abstract  <T> void  writeValue(File file, T obj) throws IOException;
    public  abstract  <T> String writeValue(T obj);
}
