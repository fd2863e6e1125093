/*
 * Reads a JSON value as an Integer using the parser's int coercion. A JSON null becomes -1, which
 * keeps it distinct from 0 and 1.
 */
package com.valrofen.android.managers.retail;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class CustomBooleanDeserializer extends JsonDeserializer<Integer> {
	
	@Override
	public Integer deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
	    throws IOException, JsonProcessingException {
	  return jsonParser.getValueAsInt();
	}

	@Override
	public Integer getNullValue() {
	  // Jackson uses this value for a JSON null instead of calling deserialize.
	  return -1;
	}
}
