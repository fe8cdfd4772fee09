/*
 * Runs SQL through a JDBC connection and records statement texts in a query log and failing ones
 * in a bad-SQL log, instead of throwing. Most lifecycle and log methods delegate to utilDBBase;
 * doConnect first builds and parses a utilDBConfig when none is set. Scalar, tree and table reads
 * wrap queryRS with utilDBResultSet helpers, and prepExec builds a parameterised INSERT or UPDATE
 * from a utilTree's keys. The doParam*, setParam* and getParam* methods share one prepared
 * statement in _pstmt, so callers call doParamPare first, then set parameters, then execute, then
 * doParamClear.
 */
package vdcs.util.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vdcs.util.DB;
import vdcs.util.utilTable;
import vdcs.util.utilTree;

/**
 * <p/>Title: Database Tools Driver</p>
 * <p/>Description: 用来执行数据库连接定义</p>
 * 
 */
public abstract class utilDBDriverBase extends utilDBBase implements iDB {

	/**
	 * Prefix stripped from the driver's PreparedStatement.toString() in getParamQuerySQL; only its
	 * length is used there.
	 */
	protected String PreparedStatement = "com.mysql.jdbc.PreparedStatement@";

	public utilDBDriverBase() {
		super();
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void doDestroy() {
		super.doDestroy();
	}

	@Override
	public Connection getConnection() {
		return super.getConnection();
	}

	@Override
	public void doConnect() {
		// Builds the configuration lazily so connecting works without one being set; parser()
		// fills it before the base connect runs.
		if (dbConfig == null) {
			this.dbConfig = new utilDBConfig();
			dbConfig.parser();
		}
		super.doConnect();
	}

	@Override
	public void doDisconnect() {
		super.doDisconnect();
	}

	@Override
	public boolean isConnect() {
		return super.isConnect();
	}

	@Override
	public PreparedStatement getPreparedStatement() {
		return super.getPreparedStatement();
	}

	@Override
	public utilTree getQuerySQLTree() {
		return super.getQuerySQLTree();
	}

	@Override
	public String[] getQuerySQL() {
		return super.getQuerySQL();
	}

	@Override
	public void addQuerySQL(String sql) {
		super.addQuerySQL(sql);
	}

	@Override
	public int getQueryCount() {
		return super.getQueryCount();
	}

	@Override
	public utilTree getBadSQLTree() {
		return super.getBadSQLTree();
	}

	@Override
	public String[] getBadSQL() {
		return super.getBadSQL();
	}

	@Override
	public void addBadSQL(String sql) {
		super.addBadSQL(sql);
	}

	public void addBadSQL(String sql, SQLException e) {
		super.addBadSQL(sql, e);
	}

	@Override
	public int getBadCount() {
		return super.getBadCount();
	}

	@Override
	public ResultSet query(String sql) {
		// Cleared first so a failed executeQuery returns null rather than an earlier result; _stmt
		// is shared, and under JDBC a new execution on it closes the result set it returned
		// before.
		_rs = null;
		try {
			_rs = _stmt.executeQuery(sql);
		} catch (SQLException e) {
			super.addBadSQL(sql, e);
		} finally {
			// Logged in finally, so a failed statement appears in both the query log and the
			// bad-SQL log.
			addQuerySQL(sql);
		}
		return _rs;
	}

	@Override
	public ResultSet queryRS(String sql) {
		try {
			// Scrollable, as the readers (utilTables.loadResultSet, utilDBResultSet) move back and to the last row.
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// A new Statement is used per call rather than _stmt, so result sets from separate
			// queryRS calls stay open independently; it is not closed here because that would
			// close the returned set.
			return stmt.executeQuery(sql);
		} catch (SQLException e) {
			super.addBadSQL(sql, e);
		} finally {
			addQuerySQL(sql);
		}
		// Null on error, and that null is what the utilDBResultSet helpers below receive.
		return null;
	}

	@Override
	public long queryInt(String sql) {
		return queryInt(sql, 1);
	}

	@Override
	public long queryInt(String sql, int col) {
		return utilDBResultSet.getValueInt(queryRS(sql), col);
	}

	@Override
	public double queryNum(String sql) {
		return queryNum(sql, 1);
	}

	@Override
	public double queryNum(String sql, int col) {
		return utilDBResultSet.getValueNum(queryRS(sql), col);
	}

	public String queryValue(String sql) {
		return queryValue(sql, 1);
	}

	public String queryValue(String sql, int col) {
		return utilDBResultSet.getValue(queryRS(sql), col);
	}

	@Override
	public utilTree queryTree(String sql) {
		return queryTree(sql, 0);
	}

	@Override
	public utilTree queryTree(String sql, int row) {
		return utilDBResultSet.getTree(queryRS(sql), row);
	}

	@Override
	public utilTable queryTable(String sql) {
		return utilDBResultSet.getTable(queryRS(sql));
	}

	@Override
	public boolean exec(String sql) {
		// Returns Statement.execute's flag, which is true only when the first result is a result
		// set, so a successful UPDATE still yields false and errors show only through getBadCount.
		boolean re = false;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			re = stmt.execute(sql);
		} catch (SQLException e) {
			super.addBadSQL(sql, e);
		} finally {
			addQuerySQL(sql);
			stmtClose(stmt);
		}
		return re;
	}

	/**
	 * 执行SQL语句, 执行insert, update, delete 语句
	 * 
	 * @param sql sql语句
	 * @return int >=0 影响的行数, -1 出错
	 */
	@Override
	public int execi(String sql) {
		// -1 remains if the statement fails; otherwise executeUpdate gives the affected-row count,
		// e.g. 0 for an UPDATE matching no rows.
		int re = -1;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			re = stmt.executeUpdate(sql);
		} catch (SQLException e) {
			super.addBadSQL(sql, e);
		} finally {
			addQuerySQL(sql);
			stmtClose(stmt);
		}
		return re;
	}

	@Override
	public boolean execBatch(String sql) {
		return execBatch(sql, null);
	}

	@Override
	public boolean execBatch(String sql, String separator) {
		// Success means the bad-SQL count did not grow, since exec's return value cannot tell a
		// failure from a non-query statement.
		int bad = getBadCount();
		// The default separator is the literal $$$ escaped as a regex; a custom separator is also
		// a regex, e.g. ";" splits "a;;b" into a, an empty piece and b, and the empty piece is
		// skipped.
		String[] sqlAry = sql.split(separator == null ? "\\$\\$\\$" : separator);
		for (int i = 0; i < sqlAry.length; i++) {
			if (!sqlAry[i].equals("")) {
				exec(sqlAry[i]);
			}
		}
		return getBadCount() == bad;
	}

	@Override
	public long prepInsert(String table_name, utilTree tData) {
		return prepExec(table_name, tData, null, 1);
	}

	@Override
	public long prepUpdate(String table_name, utilTree tData, String query) {
		return prepExec(table_name, tData, query, 2);
	}

	public long prepExec(String table_name, utilTree tData, String query, int act) {
		int count = tData.getCount();
		long re;
		// -2 marks an empty tree with nothing to write, distinct from -1 for a SQL error.
		if (count < 1) {
			re = -2;
		} else {
			String sql; // SqlStr
			// 开始处理Insert or Update值
			String fields = "";
			String values = "";
			int t;
			if (act == 1) {
				// 转换为INSERT调用prepareStatement格式
				tData.doBegin();
				for (t = 1; t <= count; t++) {
					// Each pass adds a leading comma that substring(1) later drops; e.g. keys a
					// and b give ",k(a),k(b)" and ",?,?", so the SQL becomes INSERT INTO t
					// (k(a),k(b)) VALUES (?,?).
					fields = fields + "," + DB.k(tData.getItemKey());
					values = values + ",?";
					tData.doMove();
				}
				sql = "INSERT INTO " + DB.k(table_name) + " (" + fields.substring(1) + ") VALUES (" + values.substring(1) + ")";
			} else {
				// 转换为UPDATE调用prepareStatement格式
				tData.doBegin();
				for (t = 1; t <= count; t++) {
					fields = fields + "," + DB.k(tData.getItemKey()) + "=?";
					tData.doMove();
				}
				sql = "UPDATE " + DB.k(table_name) + " SET " + fields.substring(1);
				if (query != null && !query.equals("")) {
					// Without a non-empty query the UPDATE has no WHERE and changes every row; the
					// condition is appended as text through DB.filterQuery, not bound as a
					// parameter.
					sql = sql + " WHERE " + DB.filterQuery(query);
				}
			}
			// 执行预约执行sql语句
			String field = "";
			String type = "";
			String value = "";
			int n = 0;
			try {
				PreparedStatement pstmt;
				if (act != 1) {
					pstmt = conn.prepareStatement(sql);
				} else {
					// Only inserts request generated keys, because for act 1 the result is the new
					// id rather than a row count.
					pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				}
				// 循环执行每个字段
				tData.doBegin();
				for (t = 1; t <= count; t++) {
					n = t;
					field = tData.getItemKey();
					type = tData.getItemType();
					value = tData.getItemValue();
					pstmt.setString(n, tData.getItemValue());
					tData.doMove();
				}
				re = pstmt.executeUpdate();
				// For an insert the result becomes the first generated key as an int, or 0 if none
				// came back, e.g. a new row with id 42 returns 42 instead of 1.
				if (act == 1) {
					int newid = 0;
					ResultSet rs = pstmt.getGeneratedKeys();
					if (rs != null && rs.next()) {
						newid = rs.getInt(1);
					}
					re = newid;
				}
				pstmt.close();
			} catch (Exception e) {
				// The logged field, type and value are those of the last parameter attempted; n
				// stays 0 if preparing the statement itself failed.
				re = -1;
				DBCommon.log("" + n + "," + field + "[" + type + "]=" + value);
				super.addBadSQL(sql, e);
			} finally {
				super.addQuerySQL(sql);
			}
		}
		return re;
	}

	@Override
	public void doParamPare(String sql) {
		try {
			// Later setParam*, doParam* and getParam* calls all act on this _pstmt.
			_pstmt = conn.prepareStatement(sql);
		} catch (SQLException e) {
			super.addBadSQL(sql, e);
		}
	}

	@Override
	public void doParamPare(String sql, int resultSetType, int resultSetConcurrency) {
		try {
			_pstmt = conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
		} catch (SQLException e) {
			super.addBadSQL(sql, e);
		}
	}

	@Override
	public void doParamClear() {
		doCloseParam(null, _pstmt);
	}

	@Override
	public void setParamString(int index, String value) {
		try {
			_pstmt.setString(index, value);
		} catch (SQLException e) {
			// No SQL text is passed because a binding error is not tied to a logged statement;
			// indexes are 1-based as in JDBC.
			super.addBadSQL(null, e);
		}
	}

	@Override
	public void setParamInt(int index, int value) {
		try {
			_pstmt.setInt(index, value);
		} catch (SQLException e) {
			super.addBadSQL(null, e);
		}
	}

	@Override
	public void setParamBoolean(int index, boolean value) {
		try {
			_pstmt.setBoolean(index, value);
		} catch (SQLException e) {
			super.addBadSQL(null, e);
		}
	}

	@Override
	public void setParamDate(int index, Date value) {
		try {
			_pstmt.setDate(index, value);
		} catch (SQLException e) {
			super.addBadSQL(null, e);
		}
	}

	@Override
	public void setParamLong(int index, long value) {
		try {
			_pstmt.setLong(index, value);
		} catch (SQLException e) {
			super.addBadSQL(null, e);
		}
	}

	@Override
	public void setParamFloat(int index, float value) {
		try {
			_pstmt.setFloat(index, value);
		} catch (SQLException e) {
			super.addBadSQL(null, e);
		}
	}

	@Override
	public void setParamDouble(int index, double value) {
		try {
			_pstmt.setDouble(index, value);
		} catch (SQLException e) {
			super.addBadSQL(null, e);
		}
	}

	@Override
	public void setParamBytes(int index, byte[] value) {
		try {
			_pstmt.setBytes(index, value);
		} catch (SQLException e) {
			super.addBadSQL(null, e);
		}
	}

	@Override
	public void doParamAddBatch() {
		try {
			_pstmt.addBatch();
		} catch (SQLException e) {
			super.addBadSQL(null, e);
		}
	}

	@Override
	public int[] doParamExecuteBatch() {
		// Null when nothing is prepared or the batch fails; otherwise one update count per batched
		// parameter set.
		int[] reInt = null;
		if (_pstmt != null) {
			try {
				reInt = _pstmt.executeBatch();
			} catch (SQLException e) {
				super.addBadSQL(getParamQuerySQL(), e);
			}
		}
		return reInt;
	}

	/**
	 * 获取Prepare执行的Query SQL语句
	 * 
	 * @return
	 */
	@Override
	public String getParamQuerySQL() {
		String re = "";
		if (_pstmt != null) {
			// Recovers the SQL from toString: cuts a prefix as long as PreparedStatement, then
			// skips past the first ": " within the next 10 characters; if none is there indexOf
			// gives -1 and only one character is dropped.
			re = _pstmt.toString();
			re = re.substring(PreparedStatement.length(), re.length());
			re = re.substring(re.substring(0, 10).indexOf(": ") + 2, re.length());
		}
		return re;
	}

	@Override
	public double getParamQueryNum() {
		return getParamQueryNum(1);
	}

	@Override
	public double getParamQueryNum(int col) {
		ResultSet rs = getParamQuery();
		double reNum = utilDBResultSet.getValueNum(rs, col);
		// Only the result set goes to doCloseParam, leaving _pstmt in place for another execution
		// with new parameters.
		doCloseParam(rs, null);
		return reNum;
	}

	@Override
	public long getParamQueryInt() {
		return getParamQueryInt(1);
	}

	@Override
	public long getParamQueryInt(int col) {
		ResultSet rs = getParamQuery();
		long reInt = utilDBResultSet.getValueInt(rs, col);
		doCloseParam(rs, null);
		return reInt;
	}

	@Override
	public ResultSet getParamQuery() {
		if (_pstmt != null) {
			try {
				// The finally block still runs after this return, so successful queries are logged
				// too.
				return _pstmt.executeQuery();
			} catch (SQLException e) {
				super.addBadSQL(getParamQuerySQL(), e);
			} finally {
				super.addQuerySQL(getParamQuerySQL());
			}
		}
		return null;
	}

	/**
	 * 预约执行UPDATE语句
	 * 执行更新数据库 INSERT UPDATE DETELE 之类的语句
	 * 
	 * @return 执行结果影响的行数 -1 执行SQL语句出错
	 */
	@Override
	public int doParamUpdate() {
		// -1 remains when no statement is prepared or the update fails.
		int reInt = -1;
		if (_pstmt != null) {
			try {
				reInt = _pstmt.executeUpdate();
			} catch (SQLException e) {
				super.addBadSQL(getParamQuerySQL(), e);
			} finally {
				super.addQuerySQL(getParamQuerySQL());
			}
		}
		return reInt;
	}

	/**
	 * 预约执行EXECUTE语句
	 * 
	 * @return
	 */
	@Override
	public boolean doParamExecute() {
		boolean reTrue = false;
		if (_pstmt != null) {
			try {
				reTrue = _pstmt.execute();
			} catch (SQLException e) {
				super.addBadSQL(getParamQuerySQL(), e);
			} finally {
				super.addQuerySQL(getParamQuerySQL());
			}
		}
		return reTrue;
	}

	/**
	 * 获取预约Query执行的ResultSet结果记录集
	 * 
	 * @return
	 */
	@Override
	public ResultSet getParamResultSet() {
		ResultSet set = null;
		if (_pstmt != null) {
			try {
				// Reads the current result of the last doParamExecute without running the
				// statement again.
				set = _pstmt.getResultSet();
			} catch (SQLException e) {
				super.addBadSQL(null, e);
			}
		}
		return set;
	}

	/**
	 * 获取预约Query执行的UPDATE,Execute受影响的行数
	 * 
	 * @return
	 */
	@Override
	public int getParamUpdateCount() {
		int reInt = 0;
		if (_pstmt != null) {
			try {
				// 0 when nothing is prepared; JDBC itself returns -1 here when the current result
				// is a result set or there are no more results.
				reInt = _pstmt.getUpdateCount();
			} catch (SQLException e) {
				super.addBadSQL(null, e);
			}
		}
		return reInt;
	}
}
