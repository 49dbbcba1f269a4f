// Stand-in for the host platform (kd.bos): JSON (de)serialization through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return text == null || text.isEmpty() ? null : JSON.parseObject(text, type);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return text == null || text.isEmpty() ? null : JSON.parseArray(text, type);
    }
}
