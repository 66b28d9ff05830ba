import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Patch33 makes updates to the Bugzero database.<P>
 *
 * 1. Add new trigger table if not yet.
 * 2. Add assignable column to the old trigger table.
 */

public class Patch33 extends Patch {

  public Patch33(Properties schema, Log log) {
    super(schema, log);
  }

  
  /**
   * Creates or alters the trigger tables of all projects.
   */
  public boolean doPatch() throws DBException {
    boolean changed = false;
    String[] projList = (String[]) getProjectList().toArray(new String[0]);
    // The patch counts as changed if any project's trigger table was created or given the new
    // column.
    for (int i = 0; i < projList.length; i++) {
      if (createTriggerTable(projList[i]))
        changed = true;
    }
    return changed;
  }

// --------------------------------------------------------------------------

  /**
   * Creates the trigger table of a project, or adds the new column
   * if the table already exists.
   */
  private boolean createTriggerTable(String projName) throws DBException {
    boolean changed = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    try {
      con = pool.checkout();
      TableManager tableMan = new TableManager();
      // An SQLException from creation is taken to mean the table already exists. The catch then
      // adds the assignable column instead, and that result becomes the return value.
      tableMan.executeByQueryName(con, 
          "create_table_trigger", projName);
      con.commit();
      changed = true;
      
    } catch (SQLException se) {
      changed = alterTriggerTable(projName);

    } finally {
      if (con != null) 
        pool.checkin(con);
    }
    return changed;
  }


  /**
   * Adds the assignable column to the trigger table.
   *
   * @param projName name of the project.
   * @return true if the column was added
   * @throws DBException on severe database error.
   */
  private boolean alterTriggerTable(String projName) throws DBException {
    boolean changed = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    try {
      con = pool.checkout();
      stmt = con.createStatement();

      String colName = "assignable";
      // If this ALTER fails, the error is only logged as a warning and false is returned, so a
      // repeat run just logs again.
      stmt.executeUpdate("alter table " + 
          projName + "_" + "trigger add " +
          colName + " VARCHAR(255)"); 

      con.commit();
      stmt.close();
      changed = true;
      System.out.println( 
          "\nAdded column " + colName + " to the trigger tables .....\n");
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
