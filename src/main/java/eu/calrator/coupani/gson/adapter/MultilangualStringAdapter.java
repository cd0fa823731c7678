/*
 * Gson deserializer that builds an ApplicationConfig.MultilangualString from a flat JSON object,
 * passing each key with its string value to addString. Input that is not an object, including JSON
 * null, throws a bare RuntimeException instead of a JsonParseException.
 */
package eu.calrator.coupani.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.calrator.coupani.structure.ApplicationConfig;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

public class MultilangualStringAdapter implements JsonDeserializer<ApplicationConfig.MultilangualString>{
	
	private static final String TAG = "MultilangualStringAdapter";
	
	public ApplicationConfig.MultilangualString deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (!(json instanceof JsonObject)) {
			throw new RuntimeException();
		}
		
		final JsonObject jsonObj = (JsonObject) json;
		
		final Set<Map.Entry<String, JsonElement>> entrySet = jsonObj.entrySet();
		
		final ApplicationConfig.MultilangualString multiString = new ApplicationConfig.MultilangualString();
		// Entries arrive in the object's insertion order, so {"a":"x","b":"y"} gives
		// addString("a","x") then addString("b","y"); a nested object as a value makes getAsString
		// throw.
		for (final Map.Entry<String, JsonElement> entry : entrySet) {
			multiString.addString(entry.getKey(), entry.getValue().getAsString());
		}
    
    return multiString;
  }
}
