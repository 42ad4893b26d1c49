/*
 * deserialize hands the whole tree to read, which recurses through objects and arrays and converts
 * each primitive on its own. The unchecked cast holds only when the top element is an object.
 */
package com.jalvevel.mdashboard.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON object into a Map in key order, with nested objects as Maps and arrays as Lists.
 * Whole numbers become Integer (Long when too big), so 25 stays "25" and not "25.0".
 */
public class MapDeserializerDoubleAsIntFix implements JsonDeserializer<Map<String, Object>> {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return (Map<String, Object>) read(json);
    }

    public Object read(JsonElement in) {
        // LinkedHashMap keeps the keys in their JSON order.
        if (in.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : in.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        }
        if (in.isJsonArray()) {
            List<Object> list = new ArrayList<Object>();
            for (JsonElement e : in.getAsJsonArray()) {
                list.add(read(e));
            }
            return list;
        }
        // JSON null becomes Java null, both as a map value and as a list element.
        if (in.isJsonNull()) {
            return null;
        }
        JsonPrimitive prim = in.getAsJsonPrimitive();
        if (prim.isBoolean()) {
            return prim.getAsBoolean();
        }
        if (prim.isString()) {
            return prim.getAsString();
        }
        // A fraction such as 2.5 fails d == (long) d and stays Double. So does 1e20, because
        // (long) d saturates at Long.MAX_VALUE.
        double d = prim.getAsDouble();
        if (d != (long) d) {
            return d;
        }
        // Whole numbers are read again through longValue. 25 fits an int and returns Integer 25,
        // while 3000000000 fails l == (int) l and stays Long.
        long l = prim.getAsNumber().longValue();
        if (l == (int) l) {
            return (int) l;
        }
        return l;
    }
}
