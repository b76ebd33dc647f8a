package com.duanqu.qupai.json2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Builds the value from the current token read as text, the counterpart of StringValueSerializer.
 */
public class StringValueDeserializer extends JsonDeserializer<com.google.common.b.a> {
	@Override
	public com.google.common.b.a deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

		return com.google.common.b.a.a(jp.getValueAsString());

	}
}
