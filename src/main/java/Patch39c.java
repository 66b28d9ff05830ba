import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Patch39c makes updates to the Bugzero database.<P>
 *
 * 1. Alter query table add column sort_column and copy sort_order
 *    values to the new column. Then reset sort_order values to null.
 */

public class Patch39c extends Patch {

  public Patch39c(Properties schema, Log log) {
    super(schema, log);
  }

  
  /**
   * Make database changes.
   */
  public boolean doPatch() throws DBException {
    boolean changed = false;
    String[] projList = (String[]) getProjectList().toArray(new String[0]);
    // The first project acts as a probe. If adding sort_column fails there, no other project is
    // tried. An empty project list returns false.
    if (projList.length > 0)
      changed = alterTable(projList[0]);
    if (changed) {
      for (int i = 1; i < projList.length; i++) {
        if (alterTable(projList[i]))
          changed = true;
      }
    }
    return changed;
  }


  /**
   * Alter query table add sort_column and set the values to those
   * of sort_order and set sort_order to null.
   *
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

      String colName = "sort_column";
      stmt.executeUpdate("alter table " + projName + "_query add " +
          colName + " VARCHAR(50)"); 

      // copy current sort_order values to sort_column
      stmt.executeUpdate("UPDATE " + projName + "_query " +
          "SET " + colName + " = sort_order, sort_order = NULL"); 

      // The ALTER and the UPDATE share one commit. Within the UPDATE, sort_column is assigned
      // before sort_order is cleared, so it receives the old value whether the database reads
      // pre-update values or applies assignments left to right.
      con.commit();
      stmt.close();
      changed = true;
      System.out.println( 
          "\nAdded column " + colName + " to the " + 
          projName + "_query table .....\n");
    } catch (SQLException se) {
      // Any SQLException leaves changed false. When this happens on the first project, doPatch
      // does not try the rest.
      log.warn(se.getMessage());
    } finally {
      close(stmt);
      if (con != null) 
        pool.checkin(con);
    }
    return changed;
  }

}
