import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Patch32 makes updates 32 to the Bugzero database.<P>
 
 * This patch 
 * 1. adds columns author, ts to all <PROJECT>_entry tables, 
 * 2. populates the added columns if any with data in the 
 *    <PROJECT>_trail tables 
 * 3. drops 'ts' index in <PROJECT>_trail table
 * 4. replace filter_name value from trail0 to issue in all 
 *    <PROJECT>_filter table
 * 
 */

public class Patch32 extends Patch {

  public Patch32(Properties schema, Log log) {
    super(schema, log);
  }

  
  /**
   * Alte the entry tables and populate the new columns 'author' and 'ts'.
   *
   * @return true if we altered tables, or 
   *         false if no need to alter tables.
   * @throws DBException on severe database error.
   */
  public boolean doPatch() throws DBException {
    boolean changed = false, columnsAdded = false;

    // Alter 'entry' table
    String[] projNames = (String[]) getProjectList().toArray(new String[0]);
    // Any project whose entry table gains the columns marks the patch as changed; a table that
    // already has them returns false and is skipped.
    for (int i = 0; i < projNames.length; i++) {
      if (alterTable(projNames[i])) {
        changed = true;
        columnsAdded = true;
      }
    }

    // Populating, dropping the index and renaming filters run for every project, but only when at
    // least one entry table got new columns in this run. A second run finds the columns present
    // and does none of these steps.
    if (columnsAdded) {
      for (int i = 0; i < projNames.length; i++) {
        populateTable(projNames[i]);
        dropIndex(projNames[i]);
        alterFilterTable(projNames[i]);
      }
    }

    return changed;
  }


  /**
   * Alters a entry table.
   *
   * @param projName name of the project.
   * @return true if the columns were added, false otherwise
   * @throws DBException on severe database error.
   */
  private boolean alterTable(String projName) throws DBException {
    boolean columnsAdded = false;
    String colName = null;
    String database = schema.getProperty("database");

    // The timestamp column type is picked by substring of the database property. Oracle gets DATE,
    // mssql and sybase get DATETIME, and anything else keeps TIMESTAMP.
    String tsType = "TIMESTAMP"; 
    if (database.indexOf("oracle") != -1) {
      tsType = "DATE";
    }
    else if (database.indexOf("mssql") != -1) {
      tsType = "DATETIME";
    }
    else if (database.indexOf("sybase") != -1) {
      tsType = "DATETIME";
    }   
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    try {
      con = pool.checkout();
      stmt = con.createStatement();
      colName ="author";
      stmt.executeUpdate("alter table " + projName + "_entry add " + 
        colName + " VARCHAR(50)");
      colName = "ts";
      stmt.executeUpdate("alter table " + projName + "_entry add " +
        colName + " " + tsType);
      // Both ALTERs share one commit, which is reached only when neither throws.
      con.commit();
      stmt.close();
      System.out.println("\nAdded columns author and ts to " +
          projName + "_issue table .....\n");
      columnsAdded = true;
    } catch (SQLException se) {

      // if the author column exists, then the columns were added previously
      String msg = se.getMessage();
      // An error naming the author column is read as the columns having been added before, so the
      // project does not count as changed.
      if (msg != null && msg.indexOf("author") != -1) {
        return false;
      }
      // Any other SQL error is only logged, and the method returns false.
      log.info(msg);

    } finally {
      close(stmt);
      if (con != null) 
        pool.checkin(con);
    }
    return columnsAdded;
  }


  /**
   * Populates 'author' and 'ts' fields using the issue creation
   * entry in the trail table.
   */
  private void populateTable(String projName) throws DBException {
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    try {
      con = pool.checkout();
      stmt = con.createStatement();
 
      // Get creation data info into memory
      String database = schema.getProperty("database");
      StringBuffer query = new StringBuffer(
                  "SELECT trail.entry_id, trail.author, trail.ts");

      query.append(" FROM ").append(projName).append("_trail trail");
      // Both branches keep, for each entry, only its trail row with the smallest trail_id. For
      // example, an entry with trail rows 10, 14 and 20 yields row 10.
      if (database.indexOf("mysql") == -1) {
        query.append("  WHERE trail.trail_id=")
             .append("(SELECT MIN(trail2.trail_id) FROM ")
             .append(projName).append("_trail trail2")
             .append("  WHERE trail2.entry_id = trail.entry_id)");
      }
      else {
        // This is the same pick without a subquery: a row survives only when no row of the same
        // entry has a smaller trail_id.
        query.append("  LEFT JOIN ").append(projName).append("_trail trail2")
             .append(" ON (trail2.entry_id = trail.entry_id AND ")
             .append("trail2.trail_id<trail.trail_id)")
             .append(" WHERE trail2.trail_id IS NULL");
      }
      ResultSet rs = stmt.executeQuery(query.toString());
      // Both maps are keyed by entry id, and each entry appears once because only one trail row
      // per entry is selected.
      HashMap authorMap = new HashMap();
      HashMap tsMap = new HashMap();
      while (rs.next()) {
        int entryId = rs.getInt(1);
        String author = rs.getString(2);
        Timestamp ts = rs.getTimestamp(3);
        Integer integerId = new Integer(entryId);
        authorMap.put(integerId, author);
        tsMap.put(integerId, ts);             
      }      
      rs.close();

      // Populate the author and ts columns
      SQLProc sqlProc = SQLStringParser.make("UPDATE " + projName  +
                    "_entry SET author=?, ts=SET_DATE? WHERE entry_id=?");
      // One UPDATE runs per entry found in the trail table. Entries with no trail rows are left
      // untouched.
      Set keys = authorMap.keySet();
      for (Iterator ii = keys.iterator(); ii.hasNext();) {
        int entryId = ((Integer) ii.next()).intValue();
        String author = (String) authorMap.get(Integer.valueOf(entryId));
        Timestamp ts = (Timestamp) tsMap.get(Integer.valueOf(entryId));
        sqlProc.setString(1, author);
        sqlProc.setTimestamp(2, ts);
        sqlProc.setInt(3, entryId);
        // The statement is run as plain SQL text through stmt, not as a prepared statement.
        stmt.executeUpdate(sqlProc.getSqlString());
      }

      // All updates share this single commit. An SQLException before it is logged and thrown, so
      // the commit is skipped and the upgrade stops.
      con.commit();
      stmt.close();
      System.out.println(
          "\nPopulated author and ts columns in the entry tables.\n");
     
    } catch (SQLException se) {
      log.error(se.getMessage());
      throw new DBException(se);

    } finally {
      close(stmt);
      if (con != null) 
        pool.checkin(con);
    }
  }


  /**
   * Replace the former auto_include filter_name from trail0
   * to issue.
   */
  private void alterFilterTable(String projName) throws DBException {
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    PreparedStatement pstmt = null;
    String tableName = projName + "_filter";
    String colName = "filter_name";
    try {
      con = pool.checkout();
      stmt = con.createStatement();
 
      // Get filter names into memory
      StringBuffer query = new StringBuffer("SELECT ").append(colName);
      query.append(" FROM ").append(tableName);
      ResultSet rs = stmt.executeQuery(query.toString());
      // Names are collected as a set because the UPDATE matches rows by their old value. One
      // statement per distinct name covers every row carrying it.
      HashSet filterNameSet = new HashSet();
      while (rs.next()) {
        String filterName = null;
        // A failed read for one row skips that row instead of aborting the whole rename.
        try {
          filterName = rs.getString(1);
        } catch (SQLException se) {}
        if (filterName != null) {
          filterNameSet.add(filterName);
        }
      }      
      rs.close();
      pstmt = con.prepareStatement("UPDATE " + tableName +
          " SET " + colName + "=? WHERE " + colName + "=?");
      for (Iterator ii = filterNameSet.iterator(); ii.hasNext(); ) {
        String filterName = (String) ii.next();
        String newName = StringUtil.replace(filterName, "trail0", "issue");
        // Names that the replace leaves unchanged are not updated.
        if (!newName.equals(filterName)) {
          pstmt.setString(1, newName);
          pstmt.setString(2, filterName);
          pstmt.executeUpdate();
        }
      }
      pstmt.close();

      con.commit();
      stmt.close();
      System.out.println("\nAlter table: " + tableName + " succeeded .....\n");
     
    } catch (SQLException se) {
      log.error(se.getMessage());

    } finally {
      close(stmt);
      close(pstmt);
      if (con != null) 
        pool.checkin(con);
    }
  }


  /**
   * Drops the index named after the project plus "7" on the project's trail table.
   */
  private void dropIndex(String projName) throws DBException {
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    String database = schema.getProperty("database");
    Connection con = null;
    Statement stmt = null;
    try {
      con = pool.checkout();
      stmt = con.createStatement();

      // drops the index
      String trailTable = projName + "_trail";
      String indexSql = "DROP INDEX ";
      String indexName = projName + "7";
      String indexDropAction;
      // The DROP INDEX syntax varies by database. MySQL and Access use "name ON table", microsoft
      // and sybase use "table.name", and the rest use the bare name.
      if (database.indexOf("mysql") != -1 || database.indexOf("access") != -1) {
        indexDropAction = indexSql + indexName + " ON " + trailTable;
      }
      else if (database.indexOf("microsoft") != -1 || database.indexOf("sybase") != -1) {
        indexDropAction = indexSql + trailTable + "." + indexName;
      }
      else
        indexDropAction = indexSql + indexName;
      // Any SQLException here is swallowed without logging, so a missing index does not stop the
      // patch.
      stmt.executeUpdate(indexDropAction);
      con.commit();
      stmt.close();
      System.out.println(
          "\nDropped ts index on " +
          projName + "_trail table .....\n");
      
    } catch (SQLException se) {
      
    } finally {
      close(stmt);
      if (con != null) 
        pool.checkin(con);
    }
  }
}
