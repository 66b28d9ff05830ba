import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Patch35b makes updates to the Bugzero database.<P>
 * 1. Add 'file_size' to the <PROJECT>_file table
 * 2. Create fieldorder table
 */

public class Patch35b extends Patch {

  public Patch35b(Properties schema, Log log) {
    super(schema, log);
  }

  
  /**
   * Make database changes.
   */
  public boolean doPatch() throws DBException {
    // The per-project file_size columns are attempted only when the fieldorder table was created
    // in this run. If creation fails, no project's file table is altered.
    boolean changed = createTable();
    if (changed) {
      String[] projList = (String[]) getProjectList().toArray(new String[0]);
      for (int i = 0; i < projList.length; i++) {
        if (alterTable(projList[i]))
          changed = true;
      }
    }
    return changed;
  }


  /**
   * Alter file table of a project.
   *
   * @param projName name of the project.
   * @return true if the column was added
   * @throws DBException on severe database error.
   */
  private boolean alterTable(String projName) throws DBException {
    boolean changed = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    try {
      con = pool.checkout();
      stmt = con.createStatement();

      String colName = "file_size";
      // On failure the error is logged as a warning and the project does not count as changed.
      stmt.executeUpdate("alter table " + projName + "_file add " +
          colName + " INT"); 

      con.commit();
      stmt.close();
      changed = true;
      System.out.println( 
          "\nAdded column " + colName + " to the " + 
          projName + "_file table .....\n");
    } catch (SQLException se) {
      log.warn(se.getMessage());
    } finally {
      close(stmt);
      if (con != null) 
        pool.checkin(con);
    }
    return changed;
  }


  /**
   * Create fieldorder table.
   */
  private boolean createTable() {
    boolean changed = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    try {
      con = pool.checkout();
      TableManager tableMan = new TableManager();
      // Every Exception here is logged as a warning, not only SQLException, and the method then
      // returns false.
      tableMan.executeByQueryName(con, "create_table_fieldorder");
      con.commit();
      changed = true;
      
    } catch (Exception se) {
      log.warn(se.getMessage());
    } finally {
      if (con != null) 
        pool.checkin(con);
    }
    return changed;
  }

}
