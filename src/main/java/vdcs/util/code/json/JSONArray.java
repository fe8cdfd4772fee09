/*
 * An append-only JSON array that prints itself as compact JSON. put rejects non-finite doubles and
 * floats through JSONObject.testValidity, accepts null, and returns this for chaining. toString
 * joins each element's JSONObject.valueToString text with commas and no spaces.
 */
package vdcs.util.code.json;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 说明 :
 *      JSON数组：toString 输出紧凑的 JSON 文本
 * </pre>
 */
public class JSONArray {
    private final List<Object> list = new ArrayList<Object>();

    public JSONArray put(Object value) {
        JSONObject.testValidity(value);
        list.add(value);
        return this;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(JSONObject.valueToString(list.get(i)));
        }
        return sb.append(']').toString();
    }
}
