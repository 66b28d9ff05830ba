import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Patch34 makes updates to the Bugzero database.<P>
 *
 * 1. Add 'project_desc' column to project table
 */

public class Patch34 extends Patch {

  public Patch34(Properties schema, Log log) {
    super(schema, log);
  }

  
  /**
   * Make database changes.
   */
  public boolean doPatch() throws DBException {
    return alterTable();
  }


  /**
   * Alter project table.
   *
   * @return true if the column was added
   * @throws DBException on severe database error.
   */
  private boolean alterTable() throws DBException {
    // check if column already exists
    String colName = "column.project.project_desc";
    // A column.project.project_desc key in the schema means the column is taken as present, and no
    // connection is opened.
    if (schema.containsKey(colName))
      return false;

    boolean changed = false;
    // The column type comes from the inherited getTextType(), unlike the fixed literal types used
    // by the other patches.
    String textType = getTextType();
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    try {
      con = pool.checkout();
      stmt = con.createStatement();

      colName = "project_desc";
      stmt.executeUpdate("alter table project add " +
          colName + " " + textType); 

      // The commit runs only when the ALTER succeeds. Any SQLException is logged as a warning and
      // the method returns false.
      con.commit();
      stmt.close();
      changed = true;
      System.out.println( 
          "\nAdded column " + colName + " to the project table .....\n");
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
