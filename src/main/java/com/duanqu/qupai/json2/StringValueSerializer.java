/*
 * Writes a Guava MediaType as its toString text, e.g. "text/plain; charset=utf-8", which
 * StringValueDeserializer parses back into a MediaType.
 */
package com.duanqu.qupai.json2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class StringValueSerializer extends JsonSerializer<com.google.common.net.MediaType> {
	@Override
	public void serialize(com.google.common.net.MediaType value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
    jgen.writeString(value.toString());
  }
}
