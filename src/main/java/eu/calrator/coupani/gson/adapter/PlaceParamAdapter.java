/*
 * Gson deserializer that requires a JSON object and hands it to
 * ApplicationConfig.PlaceParam.createPlaceParamStructure, returning whatever that factory builds.
 * Any other element kind throws a bare RuntimeException before the factory is reached.
 */
package eu.calrator.coupani.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.calrator.coupani.structure.ApplicationConfig;

import java.lang.reflect.Type;

public class PlaceParamAdapter implements JsonDeserializer<ApplicationConfig.PlaceParam>{
	
	private static final String TAG = "PlaceParamAdapter";
	
	public ApplicationConfig.PlaceParam deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (!(json instanceof JsonObject)) {
			throw new RuntimeException();
		}
		
		// The instanceof check above is what lets this cast hold.
		return ApplicationConfig.PlaceParam.createPlaceParamStructure((JsonObject) json);
  }
}
