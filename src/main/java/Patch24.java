/*
 * Adds an email column to the project table through a pooled bugzero connection, and skips the
 * work when the schema properties already list that column. doPatch delegates to
 * alterProjectTable, which returns true only after the ALTER has been committed.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseEntity;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/******************************************************

Patch to change the database schemas

Added email column to the project table

******************************************************/

public class Patch24 extends DatabaseEntity
{
     private Log log;
     private Properties schema;

public Patch24(Properties schema,Log log) {
   this.schema = schema;
   this.log = log;
}

public boolean doPatch() throws DBException
{
    return alterProjectTable();
}

private boolean alterProjectTable() throws DBException
{
   boolean flag = false;

   // A non-null column.project.email entry means the column is already known, so false is returned
   // before any connection is taken.
   if(null !=schema.getProperty("column.project.email"))  return flag;

   ConnectionPool pool = ConnectionPool.getPool("bugzero");
   Connection con = null;
   Statement statement = null;
   try {
	con = pool.checkout();
	statement = con.createStatement();
	String sql = "alter table project add email VARCHAR(255)";
	statement.executeUpdate(sql);
	con.commit();
	statement.close();
	flag = true;
	System.out.println("\nAdd column email to the project table successfully .....\n");
    } catch(SQLException e) {
	Log.warn("Adding column email to the project table failed ...........");
    } finally {
	close(statement);
	// con stays null when checkout throws, so only a connection that was actually taken goes back
	// to the pool.
	if (con != null) pool.checkin(con);
    }
    return flag;
}
}
