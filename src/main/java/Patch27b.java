/*
 * Adds email_subject and email_body columns to the project table. The body column uses a long-text
 * type chosen from the database name in the schema properties. doPatch delegates to
 * alterProjectTable and returns its result.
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

Add email_subject and email_body to the project table

******************************************************/

public class Patch27b extends DatabaseEntity
{
     private Log log;
     private Properties schema;

public Patch27b(Properties schema,Log log) {
   this.schema = schema;
   this.log = log;
}

public boolean doPatch() throws DBException
{
    return  alterProjectTable();
}

private boolean alterProjectTable() throws DBException
{
   boolean flag = false;

    String database =schema.getProperty("database");
    String longtext ="TEXT";
    // Substring tests run in order and the first match wins: a name containing pointbase gives
    // CLOB(64K), and any unmatched name keeps TEXT.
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
	String sql = "alter table project add email_subject VARCHAR(255)";
	statement.executeUpdate(sql);
	sql = "alter table project add email_body "+longtext;
	statement.executeUpdate(sql);
	// Both ALTERs must run before this single commit. An SQLException from either one skips the
	// commit, and the method returns false.
	con.commit();
	statement.close();
	flag = true;
	System.out.println("\nAdded columns email_subject and email_body to the project table .....\n");
    } catch(SQLException e) {

	Log.warn("Failed to add column email_subject and email_body to the project table, may already exist .....");
    } finally {
	close(statement);
	// Returns the connection to the pool on every path once checkout has succeeded.
	if (con != null) pool.checkin(con);
    }
    return flag;
}

}
