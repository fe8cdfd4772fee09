/*
 * Declares the database access contract that a connection helper offers, with no state or
 * behaviour of its own. Setup runs through setConfig, doConnect, isConnect and getConnection, and
 * teardown through doDisconnect, doDestroy and destroy. Plain SQL goes through exec, execi,
 * execBatch and the query family, whose results come back as a ResultSet, a long, a double, a
 * utilTable or a utilTree. prepInsert and prepUpdate take their column values as a utilTree. The
 * doParam and setParam methods form a parameterised-statement workflow whose setters take an index
 * and a value. The QuerySQL and BadSQL methods expose logs of the statements that were run and
 * that failed.
 */
package vdcs.util.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import vdcs.util.utilTable;
import vdcs.util.utilTree;

/**
 * <pre>
 * 说明 :
 *      数据库接口类<br/>
 * </pre>
 */
public interface iDB {

    void setConfig(utilDBConfig tdbConfig);

    Connection getConnection();

    void doConnect();

    void doDisconnect();

    void addQuerySQL(String strSQL);

    void addBadSQL(String strSQL);

    void doDestroy();

    void destroy();

    PreparedStatement getPreparedStatement();

    boolean isConnect();

    boolean exec(String str);

    boolean execBatch(String str);

    boolean execBatch(String str, String strSplit);

    int execi(String str);

    ResultSet query(String str);

    ResultSet queryRS(String str);

    long queryInt(String str);

    long queryInt(String str, int index);

    double queryNum(String str);

    double queryNum(String str, int index);

    utilTable queryTable(String str);

    utilTree queryTree(String str);

    utilTree queryTree(String str, int limit);

    long prepInsert(String TableName, utilTree Values);

    long prepUpdate(String table, utilTree Values, String Where);

    void doParamPare(String sqlstr);

    void doParamPare(String sqlstr, int resultSetType, int resultSetConcurrency);

    void doParamClear();

    void doParamAddBatch();

    boolean doParamExecute();

    int[] doParamExecuteBatch();

    ResultSet getParamResultSet();

    ResultSet getParamQuery();

    int doParamUpdate();

    String getParamQuerySQL();

    double getParamQueryNum(int index);

    double getParamQueryNum();

    long getParamQueryInt();

    long getParamQueryInt(int index);

    int getParamUpdateCount();

    void setParamBoolean(int index, boolean value);

    void setParamDate(int index, Date value);

    void setParamBytes(int index, byte[] value);

    void setParamLong(int index, long value);

    void setParamDouble(int index, double value);

    void setParamFloat(int index, float value);

    void setParamInt(int index, int value);

    void setParamString(int index, String value);

    int getQueryCount();

    String[] getQuerySQL();

    utilTree getQuerySQLTree();

    int getBadCount();

    String[] getBadSQL();

    utilTree getBadSQLTree();
}
