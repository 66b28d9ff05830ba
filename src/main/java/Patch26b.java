/*
 * Adds columns field_9 through field_12 to the issue table of every project, where each table name
 * is the project name plus the _issue suffix. doPatch walks the names from getProjectList and
 * alters each table on its own pooled connection, so a failure for one project does not stop the
 * rest. The schema properties passed to the superclass constructor choose the long-text type used
 * for the last two columns.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/******************************************************

Patch to change the database schemas

Add four more fields to the issue table

******************************************************/

public class Patch26b extends Patch
{
public Patch26b(Properties schema,Log log)
{
   super(schema,log);
}

public boolean doPatch() throws DBException
{
    // Becomes true when at least one table was altered, and stays false for an empty project list
    // or when every alteration failed.
    boolean flag = false;

    String [] plist = (String[])getProjectList().toArray(new String[0]);
    for(int i =0;i<plist.length;i++) {
      if(alterIssueTable(plist[i]))
	flag =true;
    }
    return flag; 
}

private boolean alterIssueTable(String name) throws DBException
{
    boolean flag = false;

    String database =schema.getProperty("database");
    String longtext ="TEXT";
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
	String sql = "alter table "+name+"_issue add field_9 VARCHAR(255)";
	statement.executeUpdate(sql);
	sql = "alter table "+name+"_issue add field_10 VARCHAR(255)";
	statement.executeUpdate(sql);
	sql = "alter table "+name+"_issue add field_11 "+longtext;
	statement.executeUpdate(sql);
	sql = "alter table "+name+"_issue add field_12 "+longtext;
	statement.executeUpdate(sql);
	
	con.commit();
	statement.close();
        flag = true;
	System.out.println("\nAdded columns field_9, 10, 11, 12 to "+name+"_issue table .....\n");
     } catch(SQLException e) {

	String msg = e.getMessage();
	// SQL errors whose message mentions field_ are passed over without logging, and other messages
	// are logged at info level. Either way the method returns false for this project.
	if(null!=msg && msg.indexOf("field_")!=-1) {}
	else 
	   Log.info(msg);
     } finally {
	  close(statement);
	  if (con != null) pool.checkin(con);
     }
     return flag;
}
}
