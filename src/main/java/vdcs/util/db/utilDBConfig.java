/*
 * Loads database connection settings from a properties source into public fields and builds the
 * JDBC URL from them. parser reads keys under a prefix, "db." by default, from either the named
 * properties file or a supplied Properties object. It then fills in defaults by database type and
 * copies the type and the identifier quote into static fields of DB. getConnectionURL should be
 * called after parser, because it reads the url, type, server, port and database fields that
 * parser sets.
 */
package vdcs.util.db;

import java.util.Properties;

import vdcs.util.DB;
import vdcs.util.io.utilProperty;
import vdcs.util.utilCommon;

/**
 * <pre>
 * 说明 :
 *      数据库配置
 * </pre>
 */

public class utilDBConfig {
    public String pool;
    public String datasource;
    public String factory;
    public boolean log_sql;
    public String section;
    public String type;
    public String driver;
    public String server;
    public int port;
    public String user;
    public String password;
    public String database;
    public String tablepx;
    public String unicode;
    public String charset;
    public boolean isconvert;
    public String url;
    public int typei;
    /**
     * parser uses these defaults: properties name "database" and key prefix "db."; change them
     * with the setters before calling parser.
     */
    private String _PropertiesName = "database";
    private String _FieldPX = "db.";
    private String _sections = "";

    /**
     * Quote characters; parser sets SB_KEY to a backtick for MySQL or to a double quote for
     * Oracle.
     */
    public String SB_KEY = "`";
    public String SB_VALUE = "'";

    /**
     * 设置存放数据库连接信息的文件名
     * 
     * @param name
     */
    public void setPropertiesName(String name) {
        _PropertiesName = name;
    }

    /**
     * 设置字段前缀
     * 
     * @param prefix
     */
    public void setFieldPX(String prefix) {
        _FieldPX = prefix;
    }

    /**
     * 分解数据库配置<br/>
     * 
     */
    public void parser() {
        parser(null);
    }

    /**
     * 分解数据库配置<br/>
     * 
     * @param properties
     */
    public void parser(Properties properties) {
        String sectionpx;
        // 读取数据库连接信息
        utilProperty props;
        if (properties == null) {
            props = new utilProperty(_PropertiesName);
        } else {
            props = new utilProperty();
            props.setProperties(properties);
        }
        pool = props.getValue(_FieldPX + "pool");

        datasource = props.getValue(_FieldPX + "datasource");
        factory = props.getValue(_FieldPX + "factory");
        // Boolean.valueOf yields true only for the text "true" in any letter case; any other
        // value, including a missing one, gives false.
        log_sql = Boolean.valueOf(props.getValue(_FieldPX + "log_sql"));

        section = props.getValue(_FieldPX + "section");
        // With prefix "db." and section "main", the connection keys become "db.main.type",
        // "db.main.user" and so on; an empty section reads "db.type" directly.
        if (!section.equals("")) {
            _sections = section + ".";
        }
        sectionpx = _FieldPX + _sections;

        type = props.getValue(sectionpx + "type");
        driver = props.getValue(sectionpx + "driver");
        server = props.getValue(sectionpx + "server");
        port = utilCommon.toInt(props.getValue(sectionpx + "port"));
        user = props.getValue(sectionpx + "user");
        password = props.getValue(sectionpx + "password");
        database = props.getValue(sectionpx + "database");

        tablepx = props.getValue(sectionpx + "tablepx");

        unicode = props.getValue(sectionpx + "unicode");
        charset = props.getValue(sectionpx + "charset");
        isconvert = Boolean.valueOf(props.getValue(sectionpx + "isconvert"));

        url = props.getValue(sectionpx + "url");

        // Only "oracle" is recognised. Any other type, including an empty one, is replaced by
        // "mysql", and an empty driver or a port below 1 gets that type's default.
        switch (type) {
        case "oracle":
            typei = 2;
            SB_KEY = "\"";
            if (driver.equals("")) {
                driver = "oracle.jdbc.OracleDriver";
            }
            if (port < 1) {
                port = 1521;
            }
            break;
        default:
            type = "mysql";
            typei = 1;
            SB_KEY = "`";
            if (driver.equals("")) {
                driver = "com.mysql.jdbc.Driver";
            }
            if (port < 1) {
                port = 3306;
            }

        }
        // These static copies make the global DB settings follow whichever configuration was
        // parsed last.
        DB.type = type;
        DB.typei = typei;
        DB.SB_KEY = SB_KEY;
    }

    /**
     * 获取数据库连接URL
     * 
     * @return
     */
    public String getConnectionURL() {
        String re = url;
        if (re.length() < 1) {
            if (typei == 2) {
                // Oracle uses the thin form, for example "jdbc:oracle:thin:@dbhost:1521:orcl",
                // with no encoding options added.
                re = datasource + ":" + type + ":thin:@" + server + ":" + port + ":" + database;
            } else {
                re = datasource + ":" + type + "://" + server + ":" + port + "/" + database;
                re += "?useUnicode=" + unicode + "&characterEncoding=" + charset;
            }
        }
        return re;
    }
}
