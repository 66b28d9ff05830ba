import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Patch33b makes updates to the Bugzero database.<P>
 *
 * 1. Add 'browse_mode' column to person table
 */

public class Patch33b extends Patch {

  public Patch33b(Properties schema, Log log) {
    super(schema, log);
  }

  
  /**
   * Make database changes.
   */
  public boolean doPatch() throws DBException {
    return alterTable();
  }


  /**
   * Alter person table.
   *
   * @return true if the column was added
   * @throws DBException on severe database error.
   */
  private boolean alterTable() throws DBException {
    // check if column already exists
    String colName = "column.person.browse_mode";
    // A column.person.browse_mode key in the schema means the column is taken as present, and no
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
      colName = "browse_mode";
      stmt.executeUpdate("alter table person add " +
          colName + " CHAR(1)"); 

      // The commit runs only when the ALTER succeeds. Any SQLException is logged as a warning and
      // the method returns false.
      con.commit();
      stmt.close();
      changed = true;
      System.out.println( 
          "\nAdded column " + colName + " to the person table .....\n");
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
