import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Patch38 makes updates to the Bugzero database.<P>
 *
 * 1. Add 'ro_groups' column to fieldname table
 */

public class Patch38 extends Patch {

  public Patch38(Properties schema, Log log) {
    super(schema, log);
  }

  
  /**
   * Make database changes.
   */
  public boolean doPatch() throws DBException {
    return alterTable();
  }


  /**
   * Alter fieldname table.
   *
   * @return true if the column was added
   * @throws DBException on severe database error.
   */
  private boolean alterTable() throws DBException {
    // check if column already exists
    String colName = "column.fieldname.ro_groups";
    // A column.fieldname.ro_groups key in the schema means the column is taken as present, and no
    // connection is opened.
    if (schema.containsKey(colName))
      return false;

    boolean changed = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    try {
      con = pool.checkout();
      stmt = con.createStatement();

      // colName is reused for the real column name once the schema key has been checked.
      colName = "ro_groups";
      stmt.executeUpdate("alter table fieldname add " +
          colName + " VARCHAR(255)"); 

      // The commit runs only when the ALTER succeeds. Any SQLException is logged as a warning and
      // the method returns false.
      con.commit();
      stmt.close();
      changed = true;
      System.out.println( 
          "\nAdded column " + colName + " to the fieldname table .....\n");
    } catch (SQLException se) {
      log.warn(se.getMessage());
    } finally {
      close(stmt);
      if (con != null) 
        pool.checkin(con);
    }
    return changed;
  }

}
