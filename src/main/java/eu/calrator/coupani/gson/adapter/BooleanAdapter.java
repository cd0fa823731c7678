/*
 * Gson deserializer that reads a JSON value as a string, trims it and returns true only for "1" or
 * "true"; every other string yields false.
 */
package eu.calrator.coupani.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BooleanAdapter implements JsonDeserializer<Boolean>{
	
  private static final String TAG = "BooleanAdapter";
  
	public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {    
    final String valueStr = json.getAsString().trim();
    
    // Matching is case-sensitive, so "TRUE", "yes" or "0" all end up false.
    if(valueStr.equals("1"))
    	return true;
    else if(valueStr.equals("true"))
    	return true;
    return false;
  }
}
