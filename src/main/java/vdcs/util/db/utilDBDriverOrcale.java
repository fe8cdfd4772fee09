/*
 * Oracle variant of the parameterised INSERT/UPDATE: it builds the same SQL from a utilTree but
 * binds each value with a setter chosen by the item's type, sending long text as a character
 * stream. It turns off auto-commit and commits right after the update, and for an insert returns
 * the current value of a sequence named after the table instead of a row count. Query and bad-SQL
 * logging come from utilDBDriverBase.
 */
package vdcs.util.db;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import vdcs.util.DB;
import vdcs.util.utilTree;

/**
 * Title: Database Tools Driver Orcale
 * Description: 只是为了区分一下是什么数据库，啪啪啪
 * 
 */
public class utilDBDriverOrcale extends utilDBDriverBase {
	protected String PreparedStatement = "oracle.jdbc.PreparedStatement@";

	@Override
	public long prepExec(String table_name, utilTree tData, String query, int act) {
		int count = tData.getCount();
		long re;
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
					fields = fields + "," + DB.k(tData.getItemKey());
					values = values + ",?";
					tData.doMove();
				}
				sql = "INSERT INTO " + DB.k(table_name) + " (" + fields.substring(1) + ") VALUES (" + values.substring(1)
						+ ")";
			} else {
				// 转换为UPDATE调用prepareStatement格式
				tData.doBegin();
				for (t = 1; t <= count; t++) {
					fields = fields + "," + DB.k(tData.getItemKey()) + "=?";
					tData.doMove();
				}
				sql = "UPDATE " + DB.k(table_name) + " SET " + fields.substring(1);
				if (query != null && !query.equals("")) {
					sql = sql + " WHERE " + DB.filterQuery(query);
				}
			}
			// 执行预约执行sql语句
			String field = "";
			String type = "";
			String value = "";
			try {
				int n = 0;
				try {
					conn.setAutoCommit(false);
					PreparedStatement pstmt;
					pstmt = conn.prepareStatement(sql);
					// 循环执行每个字段
					tData.doBegin();
					for (t = 1; t <= count; t++) {
						n = t;
						field = tData.getItemKey();
						type = tData.getItemType();
						value = tData.getItemValue();
						// The item type picks the JDBC setter; unknown types fall back to
						// setString, and a null type makes the switch throw, ending in the -1
						// path.
						switch (type) {
							case "date":
								pstmt.setDate(n, DB.toDate(tData.getItemValueDate()));
								break;
							case "string":
								pstmt.setString(n, tData.getItemValue());
								break;
							case "text":
								// 如果字符串长度大于3000，则转换为Stream值，导入DB
								String valueStr = tData.getItemValue();
								long valueLen = valueStr.length();
								// Texts over 3000 characters are streamed, e.g. a 5000-character
								// value goes through setCharacterStream and a 3000-character one
								// through setString.
								if (valueLen > 3000) {
									pstmt.setCharacterStream(n, new StringReader(valueStr));
								} else {
									pstmt.setString(n, valueStr);
								}
								break;
							case "int":
								pstmt.setInt(n, tData.getItemValueInt());
								break;
							case "long":
								pstmt.setLong(n, tData.getItemValueLong());
								break;
							case "byte":
								pstmt.setByte(n, tData.getItemValueByte());
								break;
							case "double":
								pstmt.setDouble(n, tData.getItemValueNum());
								break;
							default:
								pstmt.setString(n, tData.getItemValue());
						}
						tData.doMove();
					}
					re = pstmt.executeUpdate();
					conn.commit();
					if (act == 1) {
						int newid = 0;
						// The new id is read through query() after the commit, e.g. table news
						// reads "news_seq".currval; the sequence name is quoted, so its case must
						// match exactly.
						ResultSet rs = query("select \"" + table_name + "_seq\".currval from DUAL");
						if (rs != null && rs.next()) {
							newid = rs.getInt(1);
						}
						re = newid;
					}
					pstmt.close();
				} catch (Exception e) {
					// n is declared before the inner try so the position of the last binding
					// attempted is still available for this log line.
					re = -1;
					DBCommon.log("" + n + "," + field + "[" + type + "]=" + value);
					super.addBadSQL(sql, e);
				}
			} finally {
				super.addQuerySQL(sql);
			}
		}
		return re;
	}
}
