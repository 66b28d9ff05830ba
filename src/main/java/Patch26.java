import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseEntity;
import com.websina.persistence.SQLFileParser;
import com.websina.persistence.SQLProc;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/******************************************************

Patch to change the database schemas

Add issue_type, severity, etc column/field to the
fieldset table, move all from the project table

******************************************************/

public class Patch26 extends DatabaseEntity
{
     private Log log;
     private Properties schema;

public Patch26(Properties schema,Log log) {
   this.schema = schema;
   this.log = log;
}

/**
 * Copies the per-project value lists from the project columns into fieldset rows, then drops those
 * columns. flag holds only the result of the last project in HashMap iteration order, and the
 * columns are dropped only when every project's copy succeeded. With no projects it stays false
 * and nothing is dropped.
 */
public boolean doPatch() throws DBException
{
    boolean flag = false;
    boolean copied = true;

    Map flist = getProjectList();
    Iterator itr = flist.keySet().iterator();
    while(itr.hasNext()) {
       String pname = (String)itr.next();
       Map fieldset = (Map)flist.get(pname);
       if(null != fieldset) {
          flag = alterFieldSetTable(pname, fieldset);
          if(!flag) copied = false;
       }
    }

    // Dropping runs only after every copy succeeded, because the drop removes the source data.
    if(flag && copied) dropProjectTableColumns();
    return flag;
}

/**
 * Maps each trimmed project_id to a map from column name to the String[] built by
 * StringUtil.makeArray. Null columns are left out, so that type is skipped later. On a
 * SQLException the SQL and error are logged and thrown.
 */
private Map getProjectList() throws DBException
{
     ConnectionPool pool = ConnectionPool.getPool("bugzero");
     Connection con = null;
     Statement statement = null;
     String sql = "select project_id,issue_type,severity,priority,state from project";
     Map list = new HashMap();
     try {
	   con = pool.checkout();
	   statement = con.createStatement();
	   ResultSet rs = statement.executeQuery(sql);
	   while (rs.next()) {
                Map slist = new HashMap();
       		// project_id must not be null here. The trimmed id becomes both the map key and the
       		// project name written into fieldset rows.
       		String pid = rs.getString(1).trim();
       		String issue_type = rs.getString(2); 
                if(issue_type!=null)
                     slist.put("issue_type",StringUtil.makeArray(issue_type));
       		String severity = rs.getString(3);
                if(severity!=null)
                     slist.put("severity",StringUtil.makeArray(severity));
       		String priority = rs.getString(4); 
                if(priority!=null)
                     slist.put("priority",StringUtil.makeArray(priority));
       		String state = rs.getString(5);
                if(state!=null)
                     slist.put("state",StringUtil.makeArray(state));
       		list.put(pid,slist);
            }
            rs.close();
	    statement.close();
      } catch (SQLException e) {
            Log.error(sql);
            Log.error(e);
            throw new DBException(e);
    } finally {
        close(statement);
        if (con != null) pool.checkin(con);
    }
    return list;
}

/**
 * Inserts one row per value through the new_field template. The parameters are the value's 0-based
 * position, the value, the type code and the project. Type codes: issue_type -4, severity -5,
 * priority -6, state -3. For example, three severity values give positions 0, 1 and 2 with type
 * -5.
 */
private boolean alterFieldSetTable(String pname, Map slist) throws DBException
{
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement statement = null;
    boolean flag = false;

    try {
        con = pool.checkout();
        statement = con.createStatement();
	SQLProc sp = SQLFileParser.make("new_field");
	// One SQLProc is reused for every insert. All four parameters are set again before each
	// getSqlString, so no value carries over.
	int ftype = -4;


	String[] slt = (String[])slist.get("issue_type");
	String sql = null;
	if(slt!=null) {
          for (int i = 0; i < slt.length; i++) {
	    sp.setInt(1, i);
	    sp.setString(2, slt[i]);
	    sp.setInt(3, ftype);
	    sp.setString(4, pname);
	    sql = sp.getSqlString();
	    statement.executeUpdate(sql);
	  }
        }

        slt = (String[])slist.get("severity");
	ftype = -5;
        if(slt!=null) {
          for (int i = 0; i < slt.length; i++) {
	    sp.setInt(1, i);
	    sp.setString(2, slt[i]);
	    sp.setInt(3, ftype);
	    sp.setString(4, pname);
	    sql = sp.getSqlString();
	    statement.executeUpdate(sql);
	  }
        }

        slt = (String[])slist.get("priority");
	ftype = -6;
        if(slt!=null) {
          for (int i = 0; i < slt.length; i++) {
	    sp.setInt(1, i);
	    sp.setString(2, slt[i]);
	    sp.setInt(3, ftype);
	    sp.setString(4, pname);
	    sql = sp.getSqlString();
	    statement.executeUpdate(sql);
	  }
       }

       slt = (String[])slist.get("state");
       ftype = -3;
       if(slt!=null) {
           for (int i = 0; i < slt.length; i++) {
	     sp.setInt(1, i);
	     sp.setString(2, slt[i]);
	     sp.setInt(3, ftype);
	     sp.setString(4, pname);
	     sql = sp.getSqlString();
	     statement.executeUpdate(sql);
	   }
        }
        // All inserts for this project share this single commit. A failure before it logs a
        // warning and returns false.
        con.commit();
        statement.close();
        flag = true;
	System.out.println("\nAdded issue_type, severity, etc to the fieldset table for project:"+pname+" .....");
    } catch(SQLException e) {
	Log.warn("Add issue_type, severity, etc to fieldset table for project:"+pname+" failed .... might already exist");
    } finally {
	close(statement);
	if (con != null) pool.checkin(con);
    }

    return flag;
}

/**
 * Drops the four source columns one at a time with one commit at the end. A failure stops at that
 * column and is logged, not thrown, so doPatch still returns true.
 */
private void dropProjectTableColumns() throws DBException
{
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement statement = null;
    
    try {
	con = pool.checkout();
	statement = con.createStatement();
	String sql = "ALTER TABLE project DROP COLUMN issue_type";
	statement.executeUpdate(sql);
	sql = "ALTER TABLE project DROP COLUMN severity";
	statement.executeUpdate(sql);
	sql = "ALTER TABLE project DROP COLUMN priority";
	statement.executeUpdate(sql);
	sql = "ALTER TABLE project DROP COLUMN state";
	statement.executeUpdate(sql);
	con.commit();
	System.out.println("Dropped issue_type, severity, etc columns from the project table.....\n");
     } catch(SQLException e) {
	
	Log.warn("Drop columns from the project table failed ...... If you are using DB2 or PostgreSql,\nno need to worry, you cannot drop columns.");
     } finally {
	close(statement);
	if (con != null) pool.checkin(con);
     }
     return;
}
}
