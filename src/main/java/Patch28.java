/*
 * Adds a group_type column to the groupcode table over a pooled bugzero connection, and returns
 * true only after the ALTER is committed. doPatch simply delegates to alterGroupTable.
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

Add group_type column to the groupcode table

******************************************************/

public class Patch28 extends DatabaseEntity
{
     private Log log;
     private Properties schema;

public Patch28(Properties schema,Log log) {
   this.schema = schema;
   this.log = log;
}

public boolean doPatch() throws DBException
{
    return alterGroupTable();
}

private boolean alterGroupTable() throws DBException
{
    boolean flag = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement statement = null;

    try {
	con = pool.checkout();
	statement = con.createStatement();
	String sql = "alter table groupcode add group_type VARCHAR(50)";
	statement.executeUpdate(sql);
	con.commit();
	statement.close();
        flag = true;
	System.out.println("\nAdded column group_type to the groupcode table .....\n");
    } catch(SQLException e) {

	// Any SQLException is downgraded to this warning and a false result instead of propagating to
	// the caller.
	Log.warn("Failed to add column group_type to the group table, may already exist .....");
    } finally {
	close(statement);
	// con stays null when checkout fails, so only a connection that was actually taken goes back
	// to the pool.
	if (con != null) pool.checkin(con);
    }
    return flag;
}

}
