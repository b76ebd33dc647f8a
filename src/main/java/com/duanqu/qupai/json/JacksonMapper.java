/*
 * Adapts one Jackson ObjectMapper to the JsonMapperBase API, so model classes are read from and
 * written to strings, streams and files through a single configured mapper. The constructor builds
 * a module with serializer and deserializer pairs for Matrix, File and MediaType, relaxes
 * unknown-property handling, turns on indented output and registers the module. Each read and
 * write method then delegates straight to that mapper.
 */
package com.duanqu.qupai.json;

import android.graphics.Matrix;

import com.duanqu.qupai.json.base.JsonMapperBase;
import com.duanqu.qupai.json2.FileDeserializer;
import com.duanqu.qupai.json2.FileSerializer;
import com.duanqu.qupai.json2.MatrixDeserializer;
import com.duanqu.qupai.json2.MatrixSerializer;
import com.duanqu.qupai.json2.StringValueDeserializer;
import com.duanqu.qupai.json2.StringValueSerializer;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JacksonMapper extends JsonMapperBase {
	/**
	 * Configured once in the constructor and shared by all read and write calls; a new type
	 * handler must be added to the module before registerModule for the mapper to use it.
	 */
	private final ObjectMapper _Mapper;

	public JacksonMapper() {
		_Mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule("Qupai");

		// Registering both directions keeps a Matrix written by this mapper readable by it again;
		// the matrix fields of MediaSource and OverlayClip rely on this pair.
		module.addDeserializer(Matrix.class, new MatrixDeserializer());
		module.addSerializer(Matrix.class, new MatrixSerializer());

		module.addDeserializer(File.class, new FileDeserializer());
		module.addSerializer(File.class, new FileSerializer());

		// Values of com.google.common.net.MediaType are written and read through the string-value serializer
		// pair instead of as bean objects.
		module.addSerializer(com.google.common.net.MediaType.class, new StringValueSerializer());
		module.addDeserializer(com.google.common.net.MediaType.class, new StringValueDeserializer());

		// With this off, JSON that carries keys a target class does not map still parses, and the
		// extra keys are dropped instead of raising an error.
		_Mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		_Mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		_Mapper.registerModule(module);
	}


	@Override
	public <T> T readValue(String str, Class<? extends T> type) throws IOException {
		return _Mapper.readValue(str, type);
	}

	@Override
	public <T> T readValue(InputStream is, Class<? extends T> type) throws IOException {
		return _Mapper.readValue(is, type);
	}

	@Override
	public <T> T readValue(File file, Class<? extends T> type) throws IOException {
		return _Mapper.readValue(file, type);
	}

	@Override
	public <T> void writeValue(OutputStream os, T obj) throws IOException {
		_Mapper.writeValue(os, obj);
	}

	@Override
	public <T> void writeValue(File file, T obj) throws IOException {
		_Mapper.writeValue(file, obj);
	}

    /**
     * Unlike the other methods this declares no IOException: a serialization failure is thrown
     * as an unchecked IllegalArgumentException.
     */
    @Override
    public <T> String writeValue(T obj) {
        try {
            return _Mapper.writeValueAsString(obj);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            // The original Jackson exception is kept as the cause for callers that need to inspect
            // it.
            throw new IllegalArgumentException(e);
        }
    }

}
