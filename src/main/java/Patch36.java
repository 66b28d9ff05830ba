import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Patch36 makes updates to the Bugzero database.<P>
 *
 * 1. Add reminder table
 */

public class Patch36 extends Patch {

  public Patch36(Properties schema, Log log) {
    super(schema, log);
  }

  
  /**
   * Make database changes.
   */
  public boolean doPatch() throws DBException {
    // The patch reports a change only when the reminder table was created in this run.
    return createTable();
  }


  /**
   * Create reminder table.
   *
   * @return true if the table was created
   * @throws DBException on severe database error.
   */
  private boolean createTable() throws DBException {
    boolean changed = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    try {
      con = pool.checkout();
      TableManager tableMan = new TableManager();
      tableMan.executeByQueryName(con, "create_table_reminder");
      con.commit();
      changed = true;
      
    } catch (SQLException se) {
      // An SQLException leaves changed false, so doPatch reports no change; the error is only
      // logged as a warning.
      log.warn(se.getMessage());

    } finally {
      if (con != null) 
        pool.checkin(con);
    }
    return changed;
  }

}
