/*
 * Reads a JSON number array into an android.graphics.Matrix through setValues, the reverse of
 * MatrixSerializer, e.g. [1,0,0,0,1,0,0,0,1] gives the identity matrix.
 */
package com.duanqu.qupai.json2;

import android.graphics.Matrix;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class MatrixDeserializer extends JsonDeserializer<Matrix>{
	@Override
	public Matrix deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		float [] matrix = p.readValueAs(float[].class);

		Matrix ma = new Matrix();
		ma.setValues(matrix);

		return ma;
	}
}
