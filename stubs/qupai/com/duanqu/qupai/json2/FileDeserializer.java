package com.duanqu.qupai.json2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the Qupai SDK's File reader, the counterpart of FileSerializer: a JSON string
 * holding a path becomes a File.
 */
public class FileDeserializer extends JsonDeserializer<File> {
    @Override
    public File deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        String path = jp.getValueAsString();
        return path == null ? null : new File(path);
    }
}
