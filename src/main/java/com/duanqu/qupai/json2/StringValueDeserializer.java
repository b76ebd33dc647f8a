/*
 * Reads a media type from a JSON string with Guava's MediaType.parse, e.g. "video/mp4"; text that
 * parse rejects ends in its IllegalArgumentException leaving deserialize.
 */
package com.duanqu.qupai.json2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class StringValueDeserializer extends JsonDeserializer<com.google.common.net.MediaType> {
	@Override
	public com.google.common.net.MediaType deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

		return com.google.common.net.MediaType.parse(jp.getValueAsString());

	}
}
