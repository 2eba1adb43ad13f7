package kd.bos.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's JSON helper: parses with fastjson; a map or a list comes back as
 * plain {@link LinkedHashMap}s and {@link ArrayList}s, in the order of the text.
 */
public class JSONUtils {

    private JSONUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
                return (T) plain(JSON.parse(json, Feature.OrderedField));
            }
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
