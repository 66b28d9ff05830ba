/*
 * Creates a groupcode table and fills it with group names read from the conf/group properties.
 * doPatch builds the name set first, then creates the table, and inserts the names only if
 * creation succeeded. Its result is true only when both steps commit. Each step checks out and
 * returns its own pooled bugzero connection.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseEntity;
import com.websina.util.PropertyLoader;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/******************************************************

Patch to change the database schemas

Add groupcode table

******************************************************/

public class Patch27 extends DatabaseEntity
{
     private Log log;
     private Properties schema;

public Patch27(Properties schema,Log log) {
   this.schema = schema;
   this.log = log;
}

public boolean doPatch() throws DBException
{
   boolean flag = false;

   try {
      // Loading comes before table creation, so a RuntimeException while reading the properties
      // leaves the database untouched and prints the copy-the-file message instead.
      Set group = loadFromFile();
      flag =createGroupTable();
      if(flag) flag = addGroup(group);
   } catch(RuntimeException e) {
     System.out.println("\n\n         ERROR!!!!!!!!!!!!!!!!");
     System.out.println("Please copy the existing group.properties file over to complete the upgrade!\n");
   }
   return flag;
}

private boolean createGroupTable() throws DBException
{
   boolean flag = false;

   ConnectionPool pool = ConnectionPool.getPool("bugzero");
   Connection con = null;
   Statement statement = null;
   String sql = "CREATE TABLE groupcode (name VARCHAR(50) NOT NULL)";
   try {
	con = pool.checkout();
	statement = con.createStatement();
	statement.executeUpdate(sql);
	con.commit();
	statement.close();
	flag = true;
	System.out.println("\nTable groupcode created .....\n");
    } catch(SQLException e) {
	// Logs the SQL and the error and leaves the result false, so doPatch skips addGroup.
	Log.error(sql);
	Log.error(e);
    } finally {
	close(statement);
	if (con != null) pool.checkin(con);
    }
    return flag;
}

private boolean addGroup(Set group) throws DBException
{
    boolean flag = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement statement = null;
    try {
	con = pool.checkout();
	statement = con.createStatement();
	// All inserts share one statement and a single commit after the loop. An empty set commits
	// nothing and still returns true.
	Iterator itr = group.iterator();
	while(itr.hasNext()) {
	  String item = (String)itr.next();
	  // escape quotes so the name stays a string literal
	  String sql = "insert into groupcode (name) VALUES ('"+ item.replace("'", "''")+"')";
	  statement.executeUpdate(sql);
	}
	con.commit();
	statement.close();
       	flag = true;
	System.out.println("Added groups from the file to the groupcode table .....\n");
    } catch(SQLException e) {

	Log.warn("Failed to add groups to the groupcode table, make sure they already exist .....");
    } finally {
	close(statement);
	if (con != null) pool.checkin(con);
    }
    return flag;
}

private Set loadFromFile()
{
    // Keeps each key that contains group. and drops its first six characters, so a key group.admin
    // yields admin. The HashSet collapses duplicate names.
    Iterator itr = PropertyLoader.getProperties("conf/group").keySet().iterator();
    Set group = new HashSet();
    while(itr.hasNext()) {
     String item = (String)itr.next();
     if(item.indexOf("group.")!=-1)
        group.add(item.substring(6));
    }
    return group;
}
}
