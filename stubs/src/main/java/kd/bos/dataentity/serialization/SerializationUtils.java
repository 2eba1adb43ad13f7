package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the platform's serialization helpers: JSON through fastjson.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

}
