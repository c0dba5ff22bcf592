package app.support;

import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * String checks used across the app. Every method accepts null.
 */
public class StringUtils {

    /**
     * True when the text has at least one non-whitespace character.
     */
    public static boolean hasText(CharSequence str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null, empty or only whitespace.
     */
    public static boolean isBlank(CharSequence str) {
        return !hasText(str);
    }

    public static boolean isNotBlank(CharSequence str) {
        return hasText(str);
    }

    /**
     * Null or empty is false; whitespace alone counts as not empty.
     */
    public static boolean isNotEmpty(CharSequence str) {
        return str != null && str.length() > 0;
    }

    /**
     * A non-null object whose text form has text.
     */
    public static boolean isNonBlankObject(Object obj) {
        return obj != null && hasText(obj.toString());
    }

    public static boolean isValidEmail(CharSequence email) {
        return hasText(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the text parses as a JSON array, for example ["a","b"].
     */
    public static boolean isJsonArray(String str) {
        if (isBlank(str)) {
            return false;
        }
        try {
            new JSONArray(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Upper-cases the first character only: "pixel 7" becomes "Pixel 7".
     */
    public static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }
}
