/*
 * Adds a denied_groups column to the fieldname table over a pooled bugzero connection. doPatch
 * delegates to alterFieldNameTable, whose result is true only after the ALTER has been committed.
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

Add denied_groups column to the fieldname table

******************************************************/

public class Patch28b extends DatabaseEntity
{
     private Log log;
     private Properties schema;

public Patch28b(Properties schema,Log log) {
   this.schema = schema;
   this.log = log;
}

public boolean doPatch() throws DBException
{
    return alterFieldNameTable();
}

private boolean alterFieldNameTable() throws DBException
{
    boolean flag = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement statement = null;

    try {
	con = pool.checkout();
	statement = con.createStatement();
	String sql = "alter table fieldname add denied_groups VARCHAR(255)";
	statement.executeUpdate(sql);
	con.commit();
	// The statement is closed here and again by close in the finally block, which also covers the
	// error path.
	statement.close();
        flag = true;
	System.out.println("\nAdded column denied_groups to the fieldname table .....\n");
    } catch(SQLException e) {

	// An SQLException is downgraded to this warning and a false result instead of propagating to
	// the caller.
	Log.warn("Failed to add column denied_groups to the fieldname table, may already exist .....");
    } finally {
	close(statement);
	if (con != null) pool.checkin(con);
    }
    return flag;
}

}
