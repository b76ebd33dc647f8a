/*
 * Writes a java.io.File to JSON as one string, the path text from File.toString, e.g. new
 * File("a/b.mp4") becomes "a/b.mp4".
 */
package com.duanqu.qupai.json2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.File;
import java.io.IOException;

public class FileSerializer extends JsonSerializer<File>{
	@Override
	public void serialize(File value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {
		jgen.writeString(value.toString());
	}
}
