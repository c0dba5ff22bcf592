/*
 * Holds app-wide constants: date and time pattern strings, key names for search, query, label and
 * category values, and a map from event type keys to class names.
 */
package app.support;

import com.quavotec.pireminder.model.events.DateTimeEvent;

import java.util.HashMap;
import java.util.Map;

public class AppConstants
{
    public static final Map<String, String> EVENT_CLASS_MAP = new HashMap<>();
    public static String DATE_FORMAT = "MM/dd/yyyy";
    public static String TIME_FORMAT = "HH:mm";
    public static String DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm";
    public static String SEARCH_TEXT_KEY = "SEARCH_TEXT";
    public static String QUERY_KEY = "q";
    public static String LABEL_KEY = "l";
    public static String CATEGORY_KEY = "c";

    static
    {
        // Maps the key "datetime" to DateTimeEvent's fully qualified class name, so a type key can
        // be turned into a class name.
        EVENT_CLASS_MAP.put("datetime", DateTimeEvent.class.getName());
    }
}
