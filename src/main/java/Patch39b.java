import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Patch39b makes updates to the Bugzero database.<P>
 *
 * 1. Rebuild filter table
 */

public class Patch39b extends Patch {

  public Patch39b(Properties schema, Log log) {
    super(schema, log);
  }

  
  /**
   * Make database changes.
   */
  public boolean doPatch() throws DBException {
    boolean changed = false;
    String[] projList = (String[]) getProjectList().toArray(new String[0]);
    // Projects are rebuilt one at a time. A DBException from any project ends the loop, and later
    // projects are not rebuilt.
    for (int i = 0; i < projList.length; i++) {
      if (alterTable(projList[i]))
        changed = true;
    }
    return changed;
  }


  /**
   * Rebuild filter table.
   *
   * @return true if the table was rebuilt
   * @throws DBException on severe database error.
   */
  private boolean alterTable(String projName) throws DBException {
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    Statement stmt2 = null;
    // sql holds the last statement text set, which the catch prints.
    String sql = null;
    try {
      con = pool.checkout();
      stmt = con.createStatement();

      // add temp table
      sql = "CREATE TABLE filter_temp (" +
            "query_id INT NOT NULL," +
            "filter_name VARCHAR(200) NOT NULL," +
            "filter_value VARCHAR(255) NOT NULL)";
      // filter_temp has one fixed name shared by all projects, so it must be dropped before the
      // next project starts. If it is left over, this CREATE fails and doPatch throws.
      stmt.executeUpdate(sql);

      // Copy data from filter table to temp table
      sql = "INSERT INTO " +
             "filter_temp (" +
             "query_id, filter_name, filter_value) " +
             "SELECT " +
             "query_id, filter_name, filter_value " +
             "FROM " + projName + "_filter";
      // Only query_id, filter_name and filter_value are carried over. All three are NOT NULL in
      // filter_temp, so a row with a null in any of them makes this insert fail.
      stmt.executeUpdate(sql);

      // drop filter table
      sql = "Drop table " + projName + "_filter";
      stmt.executeUpdate(sql);
      stmt.close();

      // create new filter table
      TableManager tableMan = new TableManager();
      // The copy back below lists the same three columns, so the new table built by
      // create_table_filter must have them.
      tableMan.executeByQueryName(con, "create_table_filter", projName);

      // Copy data from temp table to new filter table
      stmt2 = con.createStatement();
      sql = "INSERT INTO " + projName + "_filter (" +
             "query_id, filter_name, filter_value) " +
             "SELECT " +
             "query_id, filter_name, filter_value " +
             "FROM " + "filter_temp";
      stmt2.executeUpdate(sql);

      // drop temp table
      sql = "Drop table filter_temp";
      stmt2.executeUpdate(sql);

      // A single commit covers the whole rebuild and comes after the temp table has been dropped.
      con.commit();
      stmt2.close();
      System.out.println(
          "\nAlter " + projName + "_filter table succeeded .....\n");
      return true;
      
    } catch (SQLException se) {
      System.out.println("Error:\n" + sql);
      se.printStackTrace();
      // Here a failure is not swallowed: the SQL and stack trace are printed and the error
      // propagates as a DBException.
      throw new DBException(se);

    } finally {
      close(stmt);
      close(stmt2);
      if (con != null) 
        pool.checkin(con);
    }
  }

}
