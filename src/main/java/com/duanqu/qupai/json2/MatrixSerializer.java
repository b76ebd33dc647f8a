/*
 * Writes an android.graphics.Matrix as a JSON array of its nine values in getValues order, the
 * form MatrixDeserializer reads back.
 */
package com.duanqu.qupai.json2;

import android.graphics.Matrix;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class MatrixSerializer extends JsonSerializer<Matrix> {
    // reused buffer for the nine values of a 3x3 matrix
    private final float[] tmp = new float[9];
	@Override
	public void serialize(Matrix value, final JsonGenerator gen, SerializerProvider provider) throws IOException {

		// getValues fills all nine slots on each call, so the array holds only the current
		// matrix's values, row by row.
		value.getValues(tmp);
    gen.writeStartArray();
    for (float item : tmp) {
      gen.writeNumber(item);
    }
    gen.writeEndArray();

	}
}
