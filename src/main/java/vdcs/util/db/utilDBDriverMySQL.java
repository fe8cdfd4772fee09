package vdcs.util.db;

/**
 * Title: Database Tools Driver MySQL
 * Description: 只是为了区分一下是什么数据库，啪啪啪
 * 
 */
public class utilDBDriverMySQL extends utilDBDriverBase {
	/**
	 * This hides, not overrides, the base field. getParamQuerySQL still reads the base value.
	 */
	protected String PreparedStatement = "com.mysql.jdbc.PreparedStatement@";
}
