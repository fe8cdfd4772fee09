/*
 * A JSON object that keeps keys in insertion order and prints compact JSON. The put overloads box
 * primitives and pass them to put(String, Object), which validates the value or, for null, removes
 * the key. toString here and JSONArray.toString both rely on valueToString. It turns numbers,
 * booleans, nested objects and arrays, Maps and Collections into JSON text and passes everything
 * else through quote.
 */
package vdcs.util.code.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <pre>
 * 说明 :
 *      JSON对象：有序的键值表，toString 输出紧凑的 JSON 文本
 * </pre>
 */
public class JSONObject {
    /**
     * LinkedHashMap keeps insertion order; putting an existing key again replaces its value but
     * keeps its original position.
     */
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public JSONObject put(String key, double value) {
        return put(key, Double.valueOf(value));
    }

    public JSONObject put(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    public JSONObject put(String key, long value) {
        return put(key, Long.valueOf(value));
    }

    public JSONObject put(String key, Object value) {
        if (key == null) throw new JSONException("Null key.");
        if (value == null) {
            // A null value deletes the key instead of storing JSON null, so putting null never
            // adds a key.
            map.remove(key);
        } else {
            testValidity(value);
            map.put(key, value);
        }
        return this;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();
            sb.append(quote(e.getKey())).append(':').append(valueToString(e.getValue()));
            // Commas go only between entries, so an empty object prints {}.
            if (it.hasNext()) sb.append(',');
        }
        return sb.append('}').toString();
    }

    static void testValidity(Object o) {
        // NaN and infinities have no JSON form; values of any other type pass without a check.
        if (o instanceof Double && (((Double) o).isInfinite() || ((Double) o).isNaN())
                || o instanceof Float && (((Float) o).isInfinite() || ((Float) o).isNaN())) {
            throw new JSONException("JSON does not allow non-finite numbers.");
        }
    }

    @SuppressWarnings("unchecked")
    static String valueToString(Object value) {
        if (value == null) return "null";
        // JSONString values supply their own raw text, which is written without quotes.
        if (value instanceof JSONString) return ((JSONString) value).toJSONString();
        if (value instanceof Number) {
            testValidity(value);
            String s = value.toString();
            // Whole-number doubles and floats lose the trailing ".0", so 3.0 prints 3 and 2.5
            // stays 2.5; exponent forms such as 1.0E10 do not end in ".0" and are left unchanged.
            if ((value instanceof Double || value instanceof Float) && s.endsWith(".0")) {
                s = s.substring(0, s.length() - 2);
            }
            return s;
        }
        if (value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        // Map keys become text through String.valueOf, and entries with null values are dropped by
        // put.
        if (value instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                o.put(String.valueOf(e.getKey()), e.getValue());
            }
            return o.toString();
        }
        if (value instanceof Collection) {
            JSONArray a = new JSONArray();
            // Elements go through JSONArray.put, so a non-finite number inside throws, and null
            // elements print as null.
            for (Object v : (Collection<Object>) value) a.put(v);
            return a.toString();
        }
        // Anything else, strings included, is quoted from its toString text.
        return quote(value.toString());
    }

    public static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                // A slash is escaped only directly after '<', so "</" becomes "<\/" and every
                // other slash stays plain.
                case '/': sb.append(i > 0 && s.charAt(i - 1) == '<' ? "\\/" : "/"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100')) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
