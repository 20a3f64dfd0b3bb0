/*
 * encode accepts only a map at the top level, converts it recursively into org.json values,
 * serializes it, and rejects output above 8,192 UTF-8 bytes. One counter array is shared across
 * the whole traversal, so the 1,024-node limit covers every node in the tree, not each branch.
 */
package com.miritra.core.garmin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts a bounded graph of maps, lists, strings, booleans, finite numbers and absent values
 * to JSON bytes.
 */
public final class GarminWireMessage {
    private GarminWireMessage() {}

    public static byte[] encode(Object value) throws Exception {
        if (!(value instanceof Map<?, ?>)) throw new IllegalArgumentException("Expected Garmin dictionary");
        // A one-element array lets every recursive call increment the same running node count.
        byte[] bytes = convert(value, 0, new int[]{0}).toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 8_192) throw new IllegalArgumentException("Garmin message too large");
        return bytes;
    }

    private static Object convert(Object value, int depth, int[] count) throws Exception {
        // The count is incremented before the type checks, so nulls and scalars count too; the
        // root is at depth 0, so eight nested levels below it are allowed and a ninth fails.
        if (depth > 8 || ++count[0] > 1_024) throw new IllegalArgumentException("Garmin message exceeds bounds");
        // Both map to JSONObject.NULL so a map entry with an absent value still appears as null,
        // because org.json drops a key when put with a Java null.
        if (value == null || value == JSONObject.NULL) return JSONObject.NULL;
        if (value instanceof String text) {
            // This limit is in UTF-16 units; the byte size is enforced only on the final output in
            // encode.
            if (text.length() > 8_192) throw new IllegalArgumentException("Garmin text too large");
            return text;
        }
        // NaN and infinite floats or doubles fail these tests and fall through to the
        // unsupported-value error, as do other Number types.
        if (value instanceof Boolean || value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long
                || value instanceof Float number && Float.isFinite(number)
                || value instanceof Double number && Double.isFinite(number)) return value;
        if (value instanceof Map<?, ?> map) {
            if (map.size() > 64) throw new IllegalArgumentException("Too many Garmin fields");
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> field : map.entrySet()) {
                Object key = field.getKey();
                // Keys must be Strings of at most 64 characters; any other key type rejects the
                // whole message.
                if (!(key instanceof String text) || text.length() > 64)
                    throw new IllegalArgumentException("Invalid Garmin key");
                object.put(text, convert(field.getValue(), depth + 1, count));
            }
            return object;
        }
        if (value instanceof List<?> values) {
            if (values.size() > 64) throw new IllegalArgumentException("Too many Garmin items");
            JSONArray array = new JSONArray();
            for (Object nested : values) array.put(convert(nested, depth + 1, count));
            return array;
        }
        throw new IllegalArgumentException("Unsupported Garmin value");
    }
}
