/*
 * Converts between org.json trees and MRGSMap/MRGSList trees in both directions, and between those
 * trees and JSON text. Reading goes through toMap and toList, which call fromJson on every value;
 * fromJson calls them back for nested objects and arrays, so any depth is converted. Writing goes
 * through _createJSON, which mirrors that recursion. The string entry points catch parse and build
 * errors, log them and return null instead of throwing. toJSON handles plain java.util Map and
 * Iterable inputs, and optString, getMap and isEmptyObject are small lookups on a JSONObject.
 */
package games.my.mrgs.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRGSJson {

    /**
     * Turns MRGSMap into JSONObject and MRGSList into JSONArray at any depth, and null into
     * JSONObject.NULL, the reverse of fromJson. Any other value is
     * returned unchanged for JSONObject.put or JSONArray.put to accept or reject.
     */
    @NonNull
    private static Object _createJSON(@Nullable Object object) throws JSONException {
        // JSONObject.put drops a key whose value is Java null, so the NULL sentinel is what keeps
        // such a key present in the output.
        if (object == null) {
            return JSONObject.NULL;
        } else if (object instanceof MRGSMap) {
            JSONObject json = new JSONObject();
            MRGSMap map = (MRGSMap) object;
            for (Object key : map.keySet()) {
                Object value = _createJSON(map.get(key));
                // Keys are stringified, so two MRGSMap keys with the same toString text become one
                // JSON key, and the one iterated last wins.
                json.put(key.toString(), value);
            }
            return json;

        } else if (object instanceof MRGSList) {
            JSONArray json = new JSONArray();
            MRGSList list = (MRGSList) object;
            for (Object value : list) {
                json.put(_createJSON(value));
            }
            return json;

        } else {
            return object;
        }
    }

    /**
     * A parse failure, including text that is an object rather than an array, is logged and gives
     * null; any valid array gives a non-null list.
     */
    @Nullable
    private static MRGSList _listWithString(@NonNull String json) throws IOException {
        MRGSList list = null;
        try {
            list = toList(new JSONArray(json));

        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return list;
    }

    @Nullable
    private static MRGSMap _mapWithString(@NonNull String json) throws IOException {
        MRGSMap map = null;
        try {
            map = toMap(new JSONObject(json));

        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return map;
    }

    @Nullable
    private static Object fromJson(Object json) throws JSONException {
        // A JSON null becomes Java null, so a key holding null stays in the MRGSMap with a null
        // value. Strings, numbers and booleans pass through as org.json parsed them.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    @NonNull
    public static MRGSMap getMap(@NonNull JSONObject json, @NonNull String fieldName) throws JSONException {
        // getJSONObject throws JSONException when the field is missing or is not an object.
        return toMap(json.getJSONObject(fieldName));
    }

    public static boolean isEmptyObject(@NonNull JSONObject json) {
        // names() is null only for an object with no keys, so {} gives true.
        return json.names() == null;
    }

    @Nullable
    public static MRGSList listWithString(@NonNull String json) {
        try {
            return _listWithString(json);

        } catch (IOException e) {
            MRGSLog.error("Error create list from json string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    @Nullable
    public static MRGSMap mapWithString(@NonNull String json) {
        // Input that MRGSStringUtils.isEmpty accepts returns null without any parsing or logging.
        if (MRGSStringUtils.isEmpty(json)) return null;

        try {
            return _mapWithString(json);

        } catch (IOException e) {
            MRGSLog.error("Error create map from json string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    @NonNull
    public static String optString(@NonNull JSONObject json, @NonNull String key) {
        return optString(json, key, "");
    }

    @NonNull
    public static String optString(@NonNull JSONObject json, @NonNull String key, @NonNull String defaultValue) {
        // isNull is true both for a missing key and for JSONObject.NULL, so {"a":null} gives
        // defaultValue rather than the text "null". Other values are turned into text, for example
        // 5 becomes "5".
        return !json.isNull(key)
                ? json.optString(key, defaultValue)
                : defaultValue;
    }

    @Nullable
    public static String stringWithList(@NonNull MRGSList list) {
        String result = null;
        try {
            // For a list, _createJSON always yields a JSONArray, whose toString is compact JSON
            // text. A JSONException is logged and the method returns null.
            result = _createJSON(list).toString();

        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return result;
    }

    @Nullable
    public static String stringWithMap(@NonNull MRGSMap map) {
        String result = null;
        try {
            result = _createJSON(map).toString();

        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return result;
    }

    @NonNull
    public static Object toJSON(@NonNull Object object) throws JSONException {
        // Map values are converted recursively. Elements of an Iterable are passed to
        // JSONArray.put as they are. A null map value reaches put as null, so its key does not
        // appear in the result.
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                // Правила такие:
                // Поддерживаемые объекты Map, Iterate, всё остальное воспринимает как есть.
                // При необходимости можно расширить обработку нестандартных объектов

                Object value = MRGSJson.toJSON(map.get(key));
                json.put(key.toString(), value);
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object value : (Iterable) object) {
                json.put(value);
            }
            return json;
        } else {
            return object;
        }
    }

    @NonNull
    public static MRGSList toList(@NonNull JSONArray array) throws JSONException {
        MRGSList list = new MRGSList();
        // Index order is kept, and each nested array or object becomes an MRGSList or MRGSMap
        // through fromJson.
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    @NonNull
    public static MRGSMap toMap(@NonNull JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();

        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            // get cannot miss here because the key comes from keys(); its value is converted
            // through fromJson.
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }
}
