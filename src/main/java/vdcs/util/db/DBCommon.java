package vdcs.util.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import vdcs.util.VDCSException;

/**
 * <pre>
 * 说明 :
 *      DB公共类<br/>
 * </pre>
 */

public class DBCommon {

    /**
     * Current SQL term field name.
     */
    public static String DB_SQL_TERM_KEY = "__sql_term";

    /**
     * Main field name of table.
     */
    public static String DB_SQL_ID_KEY = "__sql_id";

    
    //===================================================
    // public method
    //===================================================

    /**
     * Get driver of database type.
     * 
     * @param strtype
     *            Database type.
     * @return Full name of driver.
     */
    public static String getDBDriver(String strtype) {
        // Any type other than "mssql", including an empty string, selects the MySQL class; a null
        // type throws before any choice is made.
        String re = "vdcs.util.db.";
        if (strtype.equals("mssql")) {
            re += "utilDBMSSQL";
        } else {
            re += "utilDBMySQL";
        }
        return re;
    }

    /**
     * Close ResultSet or PreparedStatement.
     * 
     * @param RS
     *            ResultSet or null.
     * @param pstmt
     *            PreparedStatement or null.
     */
    public static void doCloseParam(ResultSet RS, PreparedStatement pstmt) {
        // Each close has its own try, so a failure closing the result set still lets the statement
        // be closed.
        if (RS != null) {
            try {
                RS.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pstmt != null) {
            try {
                pstmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    
    
    
    //===================================================
    // log
    //===================================================

    /**
     * Save the error message under the "db" category.
     * 
     * @param e
     *            error.
     */
    public static void eDB(Throwable e) {
        // An empty refer is passed rather than null, so the saved entry always carries a refer
        // string.
        eDB(e, "");
    }

    /**
     * Save the error message under the "db" category.
     * 
     * @param e
     *            error.
     * @param refer
     *            extend message.
     */
    public static void eDB(Throwable e, String refer) {
        VDCSException.esave("db", e, refer);
    }

    /**
     * 记录操作信息
     * 
     * @param message
     */
    public static void log(String message) {
        // Operation messages share the "db" category with the errors saved by eDB.
        VDCSException.save("db", message);
    }
}
