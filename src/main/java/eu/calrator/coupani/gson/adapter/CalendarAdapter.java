/*
 * Gson deserializer that parses a JSON string in the form "yyyy-MM-dd HH:mm:ss Z" into a Calendar
 * set to that instant. A string that does not match is logged and rethrown as a
 * JsonParseException, so Gson aborts the whole parse.
 */
package eu.calrator.coupani.gson.adapter;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter implements JsonDeserializer<Calendar>{
  
  /**
   * One formatter shared by every call; the Z field expects a numeric offset such as "+0100", so
   * "10:30:00 +0100" parses but "10:30:00 UTC" does not.
   */
  private static final SimpleDateFormat PARSER_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
  private static final String TAG = "CalendarAdapter";
  
  public Calendar deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
    final String dateStr = json.getAsString();
    
    Date date = null;
    
    try {
      // A string that does not match the pattern is logged and thrown.
      date = PARSER_DATETIME.parse(dateStr);
    } catch (final ParseException e) {
      Log.e(TAG, "Error when parsing date from JSON.", e);
      throw new JsonParseException(e);
    }
    
    // getInstance starts at the current time in the default zone; setTime then replaces that
    // instant with the parsed one.
    final Calendar cal = Calendar.getInstance();
    
    if (date != null)
      cal.setTime(date);
    
    return cal;
  }
}
