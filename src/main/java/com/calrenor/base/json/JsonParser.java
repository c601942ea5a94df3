/*
 * Turns the text of a JSON array into a list of objects of one class, using reflection. The class
 * comes from a sample object, and each array element becomes a new instance made with that class's
 * no-argument constructor. Each public field is then filled from the key of the same name. One
 * shared instance is handed out by getInstance, and it keeps no state between calls.
 */
package com.calrenor.base.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 把 JSON 数组解析为对象列表：按字段名填充 public 字段
 */
public class JsonParser {
    private static final JsonParser INSTANCE = new JsonParser();

    private JsonParser() {
    }

    public static JsonParser getInstance() {
        return INSTANCE;
    }

    /**
     * @param jsonArray JSON 数组文本
     * @param prototype 元素类型的样例对象，每个元素都新建一个同类对象
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> parseList(String jsonArray, T prototype) throws JSONException, ReflectiveOperationException {
        JSONArray array = new JSONArray(jsonArray);
        Class<?> clazz = prototype.getClass();
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // The class needs an accessible no-argument constructor; otherwise the reflective
            // exception propagates and no list is returned.
            T item = (T) clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getFields()) {
                String key = field.getName();
                // Static and final fields are skipped, and so are keys that are absent or JSON
                // null, so those fields keep their constructor defaults; for example, {"uid":null}
                // leaves uid unset.
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())
                        || !json.has(key) || json.isNull(key)) {
                    continue;
                }
                // Only String and the primitives int, long, boolean and double are filled; a field
                // of any other type, such as a List, is left untouched.
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(item, json.getString(key));
                } else if (type == int.class) {
                    field.setInt(item, json.getInt(key));
                } else if (type == long.class) {
                    field.setLong(item, json.getLong(key));
                } else if (type == boolean.class) {
                    field.setBoolean(item, json.getBoolean(key));
                } else if (type == double.class) {
                    field.setDouble(item, json.getDouble(key));
                }
            }
            list.add(item);
        }
        return list;
    }
}
