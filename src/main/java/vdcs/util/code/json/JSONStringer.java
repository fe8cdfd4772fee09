package vdcs.util.code.json;

import java.io.StringWriter;

/**
 * <pre>
 * 说明 :
 *      JSON语言生成器
 * </pre>
 */

public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer. It can be used to build one Json text.
     * 
     */
    public JSONStringer() {
        // The buffer starts empty and only this instance writes to it, so toString returns exactly
        // the text built through the writer calls.
        super(new StringWriter());
    }

    /**
     * Return the Json text. This method is used to obtain the product of the
     * JSONStringer instance. It will return null if the writer is not in the
     * done state.
     *
     * @return The Json text.
     */
    @Override
    public String toString() {
        // Only mode 'd' yields text; any other mode returns null, so a caller reading an
        // unfinished build gets null rather than partial output.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
