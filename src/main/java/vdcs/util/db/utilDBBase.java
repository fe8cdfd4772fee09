/*
 * Holds one JDBC connection and one scroll-insensitive, read-only Statement, and keeps numbered
 * logs of every SQL text run and every one that failed. setConfig must be called first, because
 * getConnection and addQuerySQL read dbConfig. doConnect then opens the connection through
 * DriverManager, and reConnect creates the shared statement and marks the object connected.
 * doDisconnect and doDestroy undo this, with doDestroy first closing the held result set and
 * statements. The static close helpers close whatever they are given and log each failure through
 * DBCommon.eDB instead of throwing.
 */
package vdcs.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vdcs.util.DB;
import vdcs.util.VDCSException;
import vdcs.util.utilCode;
import vdcs.util.utilTree;

/**
 * <pre>
 * 说明 :
 *      连接数据库类<br/>
 * </pre>
 */
public class utilDBBase extends DB {

    /**
     * 数据库连接
     */
    public Connection conn = null;

    /**
     * 结果集
     */
    protected ResultSet _rs = null;

    /**
     * 申明
     */
    protected Statement _stmt = null;

    /**
     * 参数化条件申明
     */
    protected PreparedStatement _pstmt = null;

    /**
     * 数据库是否连接
     */
    protected boolean _isconnect = false;

    /**
     * 所有执行过的SQL
     */
    protected utilTree _treeQuerySQL = null;

    /**
     * 所有失败过的SQL
     */
    protected utilTree _treeBadSQL = null;

    /**
     * 数据库设置
     */
    public utilDBConfig dbConfig;

    /**
     * 关闭资源（Connection）
     */
    public void destroy() {
        // Only delegates, so both names release the same resources.
        doDestroy();
    }

    /**
     * 销毁资源（Connection）
     */
    public void doDestroy() {
        // doDisconnect sits after the catch, so the connection is still closed when one of these
        // closes throws.
        try {
            if (_rs != null) {
                _rs.close();
                _rs = null;
            }
            if (_stmt != null) {
                _stmt.close();
                _stmt = null;
            }
            if (_pstmt != null) {
                _pstmt.close();
                _pstmt = null;
            }
        } catch (SQLException e) {
            DBCommon.eDB(e, "destroy");
        }
        doDisconnect();
    }

    /**
     * 设置本类的数据库设置
     * 
     * @param tConfig
     */
    public void setConfig(utilDBConfig tConfig) {
        dbConfig = tConfig;
    }

    /**
     * 按本类的数据库设置获取数据库连接
     * 
     * @return
     */
    public Connection getConnection() {
        // Every argument is read from dbConfig, so setConfig must have been called. The URL comes
        // from getConnectionURL, which prefers an explicit url over a built one.
        return getConnection(dbConfig.pool, dbConfig.driver, dbConfig.getConnectionURL(), dbConfig.user,
                dbConfig.password, dbConfig.database, dbConfig.isconvert);
    }

    /**
     * 获取数据库连接
     *
     * @param pool
     *            连接池名称
     * @param driver
     *            数据库驱动类名全称
     * @param connectionURL
     *            数据库连接地址
     *
     * @param user
     *            用户名
     * @param password
     *            密码
     * @param database
     *            数据库
     * @param isConvert
     *            是否转换编码
     * @return
     */
    public static Connection getConnection(String pool, String driver, String connectionURL, String user,
            String password, String database, boolean isConvert) {
        Connection conn = null;
        try {
            // Loading and instantiating the named driver class lets it register with DriverManager
            // before the connection is requested.
            Class.forName(driver).newInstance();
            conn = DriverManager.getConnection(connectionURL, user, password);
        } catch (Exception e) {
            // Any failure, such as an unknown driver class or a refused login, is logged and the
            // method returns null, which is why doConnect checks for null.
            VDCSException.eError(e, "DB: " + connectionURL);
        }
        return conn;
    }

    /**
     * 选择数据库
     * 
     * @param database
     */
    public void doSelectDataBase(String database) {
        try {
            // setCatalog switches the active database on the open connection; if conn is null, the
            // NullPointerException is caught here and logged with the database name.
            conn.setCatalog(database);
        } catch (Exception e) {
            DBCommon.eDB(e, "SelectDataBase=" + database);
        }
    }

    /**
     * 连接数据库
     */
    public void doConnect() {
        conn = getConnection();
        // reConnect runs only when a connection was obtained, so a failed connect leaves
        // _isconnect unchanged and creates no statement.
        if (conn != null) {
            reConnect();
        }
    }

    /**
     * 关闭旧的申明并重新创建申明
     * 
     */
    public void reConnect() {
        try {
            // Any previous statement is closed first so that repeated calls do not leave one open.
            if (_stmt != null) {
                _stmt.close();
                _stmt = null;
            }
            // Scroll-insensitive, read-only results let callers reposition the cursor over a
            // query's rows, but not update through them.
            _stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        } catch (SQLException e) {
            DBCommon.eDB(e, "reconnect");
        }
        _isconnect = true;
    }

    /**
     * 关闭数据库连接，未正确执行下面的函数再试图访问数据库时将报错
     */
    public void doDisconnect() {
        // Resources are closed only when the object is flagged connected, while conn and the flag
        // are cleared in every case, so a second call only clears fields that are already cleared.
        if (_isconnect) {
            try {
                if (_stmt != null) {
                    _stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                DBCommon.eDB(e, "disconnect");
            }
            _stmt = null;
        }
        conn = null;
        _isconnect = false;
    }

    /**
     * 数据库是否处于连接状态
     * 
     * @return
     */
    public boolean isConnect() {
        return _isconnect;
    }

    /**
     * 获取本申明
     * 
     * @return
     */
    public Statement getStatement() {
        return _stmt;
    }

    /**
     * 获取本参数化申明
     * 
     * @return
     */
    public PreparedStatement getPreparedStatement() {
        return _pstmt;
    }

    /**
     * 获取本类所执行的所有SQL记录
     * 
     * @return
     */
    public utilTree getQuerySQLTree() {
        return _treeQuerySQL;
    }

    /**
     * 获取本类所执行的所有SQL记录
     * 
     * @return
     */
    public String[] getQuerySQL() {
        String[] rea = null;
        // Returns null rather than an empty array when nothing has been recorded.
        if (_treeQuerySQL == null || _treeQuerySQL.getCount() < 1) {
            return rea;
        }
        rea = new String[_treeQuerySQL.getCount()];
        // Walks the tree with doBegin, getItemValue and doMove once per item, copying values into
        // the array in the order the tree yields them.
        _treeQuerySQL.doBegin();
        for (int i = 0; i < _treeQuerySQL.getCount(); i++) {
            rea[i] = _treeQuerySQL.getItemValue();
            _treeQuerySQL.doMove();
        }
        return rea;
    }

    /**
     * 记录SQL语句
     * 
     * @param strSQL
     */
    public void addQuerySQL(String strSQL) {
        if (_treeQuerySQL == null) {
            _treeQuerySQL = new utilTree();
        }
        // dbConfig must be set here. When log_sql is on, DB.log receives utilCode.toCut(strSQL,
        // 250), while the tree stores the full text.
        if (dbConfig.log_sql) {
            DB.log(utilCode.toCut(strSQL, 250));
        }
        // Keys are one-based running numbers held as strings, so the first statement is stored
        // under "1" and the third under "3".
        _treeQuerySQL.addItem(String.valueOf(_treeQuerySQL.getCount() + 1), strSQL);
    }

    /**
     * 获取本类所执行的所有SQL查询数量
     * 
     * @return
     */
    public int getQueryCount() {
        return _treeQuerySQL == null ? 0 : _treeQuerySQL.getCount();
    }

    /**
     * 获取本类所执行的所有错误SQL记录
     * 
     * @return
     */
    public utilTree getBadSQLTree() {
        return _treeBadSQL;
    }

    /**
     * 获取本类所执行的所有错误SQL记录
     * 
     * @return
     */
    public String[] getBadSQL() {
        String[] rea = null;
        if (_treeBadSQL == null || _treeBadSQL.getCount() < 1) {
            return rea;
        }
        rea = new String[_treeBadSQL.getCount()];
        _treeBadSQL.doBegin();
        for (int i = 0; i < _treeBadSQL.getCount(); i++) {
            rea[i] = _treeBadSQL.getItemValue();
            _treeBadSQL.doMove();
        }
        return rea;
    }

    /**
     * 记录错误SQL语句
     * 
     * @param strSQL
     */
    public void addBadSQL(String strSQL) {
        addBadSQL(strSQL, null);
    }

    /**
     * 记录错误SQL语句
     * 
     * @param strSQL
     */
    public void addBadSQL(String strSQL, Exception e) {
        if (_treeBadSQL == null) {
            _treeBadSQL = new utilTree();
        }
        // A null SQL text is neither written to the bad sql log file nor stored; only the
        // exception, if any, is reported.
        if (strSQL != null) {
            DB.logFile("bad", "sql", utilCode.toCut(strSQL, 250));
            _treeBadSQL.addItem(String.valueOf(_treeBadSQL.getCount() + 1), strSQL);
        }
        if (e != null) {
            // When the SQL text is present it is attached as the refer message, so the error log
            // shows which statement failed.
            DBCommon.eDB(e, strSQL == null ? null : "SQL: " + strSQL);
        }
    }

    /**
     * 获取本类所执行的错误SQL数量
     * 
     * @return
     */
    public int getBadCount() {
        return _treeBadSQL == null ? 0 : _treeBadSQL.getCount();
    }

    /*
     * Close Method.
     */
    /**
     * 释放连接和申明的资源
     * 
     */
    public static void resClose(Statement stmt, ResultSet rs) {
        // Closes the result set before its statement.
        rsClose(rs);
        stmtClose(stmt);
    }

    /**
     * 释放连接的资源
     * 
     */
    public static void rsClose(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                DBCommon.eDB(e, "rsClose");
            }
        }
    }

    /**
     * 释放申明的资源
     * 
     */
    public static void stmtClose(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                DBCommon.eDB(e, "stmtClose");
            }
        }
    }

    /**
     * 释放参数化申明和连接的资源
     * 
     * @param rs
     * @param pstmt
     */
    public static void doCloseParam(ResultSet rs, PreparedStatement pstmt) {
        // The cast to Statement selects the other overload; without it, this call would resolve to
        // itself and recurse endlessly.
        doCloseParam(rs, (Statement) pstmt);
    }

    /**
     * 释放参数化申明和连接的资源
     * 
     * @param rs
     * @param stmt
     */
    public static void doCloseParam(ResultSet rs, Statement stmt) {
        // Each close has its own try, so a failing result-set close does not stop the statement
        // from being closed.
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                DBCommon.eDB(e, "CloseParam.rs");
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                DBCommon.eDB(e, "CloseParam.ps");
            }
        }
    }

    /**
     * 释放连接和申明的资源
     * 
     * @param rs
     * @param stmt
     * @param pstmt
     * @param conn
     */
    public static void doClose(ResultSet rs, Statement stmt, PreparedStatement pstmt, Connection conn) {
        // Closes in dependency order: result set, then statements, then the connection. Each close
        // has its own try so that one failure does not skip the rest, and any argument may be
        // null.
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                DBCommon.eDB(e, "Close.rs");
            }
        }

        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                DBCommon.eDB(e, "Close.s");
            }
        }

        if (pstmt != null) {
            try {
                pstmt.close();
            } catch (Exception e) {
                DBCommon.eDB(e, "Close.ps");
            }
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                DBCommon.eDB(e, "Close.conn");
            }
        }
    }

}
