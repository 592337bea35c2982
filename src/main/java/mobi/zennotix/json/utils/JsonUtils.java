/*
 * Readers for single members of a Gson JsonObject that tolerate null. Each returns a default when
 * the object is null, the member is absent, or the member is not a primitive. The caller either
 * supplies the default or, in the short overloads, gets false, zero or an empty string. The
 * numeric readers also fall back to the default when the primitive cannot be parsed as that number
 * type. getStringList gathers the primitive entries of an array member.
 */
package mobi.zennotix.json.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

/**
 * Utility class to get json attributes in an easy way.
 */
public class JsonUtils {

    /**
     * Default returned by the two-argument getString.
     */
    private static final String EMPTY = "";

    /**
     * Returns a boolean. If not found false.
     *
     * @param json the json to search in.
     * @param name the attribute/object name to search for.
     *
     * @return a boolean. If not found false.
     */
    public static boolean getBoolean(JsonObject json, String name) {

        // Delegates with false, so an absent member and an explicit false cannot be told apart.
        return getBoolean(json, name, false);
    }

    /**
     * Returns a boolean
     *
     * @param json        the json to search in.
     * @param name        the attribute/object name to search for.
     * @param defaultBool what the method should default to if nothing is found.
     *
     * @return a boolean
     */
    public static boolean getBoolean(JsonObject json, String name, boolean defaultBool) {

        // A null object counts as not found, so callers can pass the result of an earlier lookup
        // without checking it.
        if (json == null) {
            return defaultBool;
        }

        JsonElement jsonElement = json.get(name);

        // JsonNull is not a JsonPrimitive, so an explicit JSON null also yields the default. A
        // string primitive is parsed by Gson, so "true" in any letter case reads as true, while
        // other text, including "1", reads as false.
        if (jsonElement != null && jsonElement instanceof JsonPrimitive) {
            return jsonElement.getAsBoolean();
        }

        return defaultBool;
    }

    /**
     * Returns a string. If not found "".
     *
     * @param json the json to search in.
     * @param name the attribute/object name to search for.
     *
     * @return a string. If not found "".
     */
    public static String getString(JsonObject json, String name) {

        return getString(json, name, EMPTY);
    }

    /**
     * Returns a string.
     *
     * @param json          the json to search in.
     * @param name          the attribute/object name to search for.
     * @param defaultString the value to return when no data is found
     *
     * @return a string
     */
    public static String getString(JsonObject json, String name, String defaultString) {

        // Same null rule as getBoolean: the default comes back untouched.
        if (json == null) {
            return defaultString;
        }

        JsonElement jsonElement = json.get(name);

        if (jsonElement != null && jsonElement instanceof JsonPrimitive) {
            // Numbers and booleans come back in their text form; for example, 42 gives "42" and
            // true gives "true".
            return jsonElement.getAsString();
        }

        return defaultString;
    }

    /**
     * Returns an int, 0 if not found.
     *
     * @param json the json to search in.
     * @param name the attribute/object name to search for.
     *
     * @return an int, 0 if not found.
     */
    public static int getInt(JsonObject json, String name) {

        // Delegates with 0, so a missing member reads the same as a real zero.
        return getInt(json, name, 0);
    }

    /**
     * Returns an int.
     *
     * @param json       the json to search in.
     * @param name       the attribute/object name to search for.
     * @param defaultInt the value to return when no data is found
     *
     * @return an int
     */
    public static int getInt(JsonObject json, String name, int defaultInt) {

        if (json == null) {
            return defaultInt;
        }

        JsonElement jsonElement = json.get(name);

        if (jsonElement != null && jsonElement instanceof JsonPrimitive) {
            // A numeric 12.7 is truncated to 12, while the string "12" parses to 12. The string
            // "12.7" fails to parse and returns the default.
            try {
                return jsonElement.getAsInt();
            } catch (NumberFormatException exception) {
                // if the token is not a number, just return the default value
            }
        }

        return defaultInt;
    }

    /**
     * Returns a long, 0 if not found.
     *
     * @param json the json to search in.
     * @param name the attribute/object name to search for.
     *
     * @return a long, 0 if not found.
     */
    public static long getLong(JsonObject json, String name) {

        return getLong(json, name, 0);
    }

    /**
     * Returns a long.
     *
     * @param json        the json to search in.
     * @param name        the attribute/object name to search for.
     * @param defaultLong the value to return when no data is found
     *
     * @return a long
     */
    public static long getLong(JsonObject json, String name, long defaultLong) {

        if (json == null) {
            return defaultLong;
        }

        JsonElement jsonElement = json.get(name);

        if (jsonElement != null && jsonElement instanceof JsonPrimitive) {
            try {
                // Same rule as getInt: numeric primitives are narrowed to long, text is parsed,
                // and parse failures return the default.
                return jsonElement.getAsLong();
            } catch (NumberFormatException exception) {
                // if the token is not a number, just return the default value
            }
        }

        return defaultLong;
    }

    /**
     * Returns a float, 0 if not found.
     *
     * @param json the json to search in.
     * @param name the attribute/object name to search for.
     *
     * @return a float, 0 if not found.
     */
    public static float getFloat(JsonObject json, String name) {

        return getFloat(json, name, 0.0f);
    }

    /**
     * Returns a float.
     *
     * @param json         the json to search in.
     * @param name         the attribute/object name to search for.
     * @param defaultFloat the value to return when no data is found
     *
     * @return a float
     */
    public static float getFloat(JsonObject json, String name, float defaultFloat) {

        if (json == null) {
            return defaultFloat;
        }

        JsonElement jsonElement = json.get(name);

        if (jsonElement != null && jsonElement instanceof JsonPrimitive) {
            try {
                // A numeric value is narrowed to float, so digits beyond float precision are lost.
                // Text such as "1.5" is parsed.
                return jsonElement.getAsFloat();
            } catch (NumberFormatException exception) {
                // if the token is not a number, just return the default value
            }
        }

        return defaultFloat;
    }

    /**
     * Returns a double, 0 if not found.
     *
     * @param json the json to search in.
     * @param name the attribute/object name to search for.
     *
     * @return a double, 0 if not found.
     */
    public static double getDouble(JsonObject json, String name) {

        return getDouble(json, name, 0.0);
    }

    /**
     * Returns a double.
     *
     * @param json          the json to search in.
     * @param name          the attribute/object name to search for.
     * @param defaultDouble the value to return when no data is found
     *
     * @return a double
     */
    public static double getDouble(JsonObject json, String name, double defaultDouble) {

        if (json == null) {
            return defaultDouble;
        }

        JsonElement jsonElement = json.get(name);

        if (jsonElement != null && jsonElement instanceof JsonPrimitive) {
            try {
                // Numeric primitives convert directly; text is parsed, and failures return the
                // default.
                return jsonElement.getAsDouble();
            } catch (NumberFormatException exception) {
                // if the token is not a number, just return the default value
            }
        }

        return defaultDouble;
    }

    /**
     * Get a list of strings out of an array element inside the json.
     *
     * @param json the json to search in.
     * @param name the attribute/object name to search for.
     *
     * @return list of strings out of an array element inside the json.
     */
    public static ArrayList<String> getStringList(JsonObject json, String name) {

        // A new list is returned on every path and never null, so callers can iterate it without
        // checks.
        ArrayList<String> stringList = new ArrayList<String>();

        if (json == null) {
            return stringList;
        }

        JsonElement jsonElement = json.get(name);

        if (jsonElement != null && jsonElement instanceof JsonArray) {
            for (JsonElement stringElement : jsonElement.getAsJsonArray()) {

                // Nested objects, nested arrays and JSON nulls are skipped, so the list can be
                // shorter than the array. Numbers and booleans are added as their text.
                if (stringElement.isJsonPrimitive()) {

                    stringList.add(stringElement.getAsString());
                }
            }
        }

        return stringList;
    }
}
