/*
 * Gson deserializer that reads a color string and stores its packed ARGB int in a new
 * ApplicationConfig.Color. Android's Color.parseColor accepts forms such as "#RRGGBB" and
 * "#AARRGGBB" and throws IllegalArgumentException otherwise, which leaves deserialize unchanged.
 */
package eu.calrator.coupani.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import eu.calrator.coupani.structure.ApplicationConfig;

import java.lang.reflect.Type;

public class ColorAdapter implements JsonDeserializer<ApplicationConfig.Color>{
	
	private static final String TAG = "ColorAdapter";
	
	public ApplicationConfig.Color deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {    
		final ApplicationConfig.Color color = new ApplicationConfig.Color();
		final String colorStr = json.getAsString();
    color.integer = android.graphics.Color.parseColor(colorStr);
    
    return color;
  }
}
