/*
 * Unchecked exception with a message, thrown by the JSON classes for a null key or a non-finite
 * number.
 */
package vdcs.util.code.json;

/**
 * JSON 异常（非受检）
 */
public class JSONException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}
