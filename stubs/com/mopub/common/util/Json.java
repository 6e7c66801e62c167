// Stand-in for MoPub's com.mopub.common.util.Json (the old SDK the code calls is not served by
// Maven Central): a JSON object's top-level members as strings (nested objects as their JSON text).
package com.mopub.common.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Json {
    public static Map<String, String> jsonStringToMap(String jsonString) throws JSONException {
        Map<String, String> map = new HashMap<>();
        if (jsonString == null || jsonString.isEmpty()) {
            return map;
        }
        JSONObject object = new JSONObject(jsonString);
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }
}
