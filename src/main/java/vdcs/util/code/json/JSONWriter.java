package vdcs.util.code.json;

import java.io.Writer;

/**
 * <pre>
 * 说明 :
 *      JSON文本写入器的基类：mode 为 'd' 时文本已完成
 * </pre>
 */
public class JSONWriter {
    protected char mode;
    protected Writer writer;

    public JSONWriter(Writer w) {
        // mode starts at 'i'. 'd' means the text is finished.
        this.mode = 'i';
        this.writer = w;
    }
}
