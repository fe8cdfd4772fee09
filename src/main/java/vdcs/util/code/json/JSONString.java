package vdcs.util.code.json;

/**
 * <pre>
 * 说明 :
 *      JSON代码接口
 * </pre>
 */

public interface JSONString {
    /** Returns the Json code. Return JSON language.*/
    public String toJSONString();
}
