/*
 * Adds a signature column to the person table, with a long-text SQL type chosen from the database
 * name in the schema properties. doPatch delegates to alterPersonTable, which returns true only
 * once the ALTER has been executed and committed. Any SQLException is logged as a warning and
 * yields false.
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

Change person table, add new field signature

******************************************************/

public class Patch25 extends DatabaseEntity
{
     private Log log;
     private Properties schema;

public Patch25(Properties schema,Log log) {
   this.schema = schema;
   this.log = log;
}

public boolean doPatch() throws DBException
{
    return alterPersonTable();
}

private boolean alterPersonTable() throws DBException
{
    boolean flag = false;

    String database =schema.getProperty("database");
    String longtext ="TEXT";
    // These are substring tests tried in order, so the first match wins: a database value of
    // "oracle9i" gives VARCHAR2(4000), and a name that matches none of the four keeps TEXT.
    if(database.indexOf("oracle")!=-1) longtext ="VARCHAR2(4000)";
    else if(database.indexOf("access")!=-1) longtext="MEMO";
    else if(database.indexOf("db2")!=-1) longtext="LONG VARCHAR";
    else if(database.indexOf("pointbase")!=-1) longtext="CLOB(64K)";

    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement statement = null;
    try {
	con = pool.checkout();
	statement = con.createStatement();
	String sql = "alter table person add signature "+longtext;
	statement.executeUpdate(sql);
	con.commit();
	statement.close();
        flag = true;
	System.out.println("\nAdded column signature to the person table .....\n");
    } catch(SQLException e) {
	Log.warn("Failed to add column email to the person table, may already exist .....");
    } finally {
	close(statement);
	// Runs whether or not the ALTER succeeded, and returns the connection to the pool whenever
	// checkout gave one.
	if (con != null) pool.checkin(con);
    }
    return flag;
}
}
