/*
 * Migrates each project's issue data into a new per-project entry table and then reshapes the
 * schema around it. doPatch creates the entry tables first. Only if at least one was created does
 * it go on to rebuild every project's trail table, rename each sequence row, drop the copied issue
 * tables and renumber fields 11 and 12. Each helper checks out its own connection from the
 * "bugzero" pool, builds its SQL as strings, commits, and hands the connection back in a finally
 * block. Column types and constraint syntax are chosen by substring tests on the schema's
 * "database" property.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Patch that moves the issue tables to new entry tables and rebuilds the trail tables.
 */

public class Patch30 extends Patch {

	/**Create the patch
     * @param schema properties loaded from a schema properties file.
    */
	public Patch30(Properties schema, Log log) {
		super(schema, log);
	}

   /**
    * Create the entry tables; if any was created, rebuild the trail tables,
    * reset sequences, drop the old issue tables copied in this run and renumber fields 11 and 12.
   */
	public boolean doPatch() throws DBException {	
		boolean done = false;
		// The project list is copied to an array so that created[i] lines up by index with
		// projectID[i].
		String[] projectID = (String[]) getProjectList().toArray( new String[0] );	
		boolean[] created = new boolean[projectID.length];
		
		for (int i=0; i<projectID.length; i++) {
			// A false result covers two cases: an entry table already named in the schema, or a
			// failed create or copy. The loop goes on to the next project either way.
			created[i] = createEntryTable( projectID[i] );
			if (created[i]) {
				done = true;
			}
		}
		
		// The rebuild runs only when at least one entry table was created in this run. It then
		// covers every project, but drops only the issue tables whose rows were copied in this
		// run, and a rerun after all entry tables exist does nothing.
		if (done) {
			// Trail tables are rebuilt before any issue table is dropped, because the new trail
			// table's foreign key refers to the project's _entry table. A DBException from
			// alterTrailTable ends doPatch with every issue table still in place.
			for (int i=0; i<projectID.length; i++) {
				alterTrailTable( projectID[i] );
			}
			
			// A DBException while renaming a sequence row also stops the patch before any drop.
			for (int i=0; i<projectID.length; i++) {
				resetSequence( projectID[i] );
			}
			
			for (int i=0; i<projectID.length; i++) {
				if (created[i]) removeIssueTable( projectID[i] );
			}			
			
			// resetField works on the shared fieldset and fieldname tables, so it runs once rather
			// than per project.
			resetField();
		}
		
		return done;
	}	
	
	/**
	 * Returns true only after the entry table is created, filled and committed. Returns false
	 * without touching the database when the schema already names the table, and false after a
	 * SQLException.
	 */
	private boolean createEntryTable( String projectID ) throws DBException {
		
		String entry = projectID + "_entry";
   	
   		// The key is lower-cased: for project "BZ" the lookup is "table.bz_entry", while the SQL
   		// below uses "BZ_entry" as given.
   		String tableName = "table." + entry.toLowerCase();
   		if (schema.containsKey(tableName) ) {
   			return false;
   		}
   		
		String _database = schema.getProperty( "database" );		
		
		// Only field_19 and field_20 get this long text type. The tests run in order and the first
		// match wins, so a database value such as "db2/400" gets VARCHAR(2000), not LONG VARCHAR.
		String type = "TEXT";
		if (_database.indexOf("oracle")!=-1) {
				type="VARCHAR2(4000)";		
		} else if (_database.indexOf("access")!=-1) {
				type="MEMO";		
		} else if (_database.indexOf("400")!=-1) {
				type="VARCHAR(2000)";		
		} else if ( _database.indexOf("db2")!=-1) {
				type="LONG VARCHAR";
		} else if (_database.indexOf("pointbase")!=-1) {
			type="CLOB(64K)";
		}		
		
		// The trailing comma lets the type sit right before the next column name; after field_20
		// it separates the PRIMARY KEY clause.
		type = type + ",";
		
		ConnectionPool cp = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;
		String sql = null;
				
		try {
	       con = cp.checkout();
	       stmt = con.createStatement(); 
		        
			//table
			StringBuffer sb = new StringBuffer();
			// The new table holds entry_id, synopsis, assignable and field_1 to field_20, with the
			// primary key on entry_id.
			sb.append("CREATE TABLE ").append(projectID).append( "_entry (" );
			sb.append("entry_id INT NOT NULL," );
			sb.append("synopsis VARCHAR(255) NOT NULL," );			
		    sb.append("assignable VARCHAR(255) NOT NULL,");
		    // i runs from 0 to 17, giving field_1 through field_18 as VARCHAR(255).
		    for (int i=0; i<18; i++) {
		   		 sb.append("field_").append(i+1).append(" VARCHAR(255),");
		    }
		    
		    sb.append("field_19 ");
			sb.append(type);
		    sb.append("field_20 ").append(type);			
		    sb.append("PRIMARY KEY (entry_id)");			
		    sb.append(")");

		    sql = sb.toString();
		    stmt.executeUpdate( sql );
				
		    //copy the issue rows; old fields 11 and 12 go to fields 19 and 20
		    sb = new StringBuffer();
		    sb.append("INSERT INTO ").append(projectID).append( "_entry ");

			// The INSERT lists 15 target columns and the SELECT 15 source columns, matched by
			// position. issue_id goes to entry_id, project_area to assignable, and field_1 to
			// field_10 keep their numbers, so field_11 to field_18 of the new table start out
			// null.
			sb.append("(entry_id, synopsis, assignable,");
			for (int i=0; i<10; i++) {
				sb.append("field_").append(i+1).append(",");
			}
			
			sql = sb.toString();
			sb = new StringBuffer();
			
			sb.append(sql).append("field_19,field_20)");
			sb.append(" SELECT ");
			sb.append("issue_id, synopsis, project_area,");
			for (int i=0; i<10; i++) {
				sb.append("field_").append(i+1).append(",");
			}
			
			sb.append("field_11,field_12");
			sb.append(" FROM ").append(projectID).append( "_issue" );
			
			sql = sb.toString();
		    stmt.executeUpdate( sql );

			// One commit covers both the CREATE and the INSERT run on this connection.
			con.commit();

			stmt.close(); 
			
			System.out.println("\nCreated new table " + projectID + "_entry" + " .....\n");
			return true;
			
		} catch (SQLException e) {
			// A failure is printed and logged, then reported as false, so doPatch goes on with the
			// next project and keeps this project's issue table. sql holds the statement that
			// was being run.
			System.out.println(sql);
			Log.info(e.getMessage());
			return false;
			
		} finally { 
			// The statement is closed and the connection returned to the pool on success, on the
			// false return and on any exception.
			close(stmt);
			if (con != null) {
				cp.checkin(con);	   
			}
		}
	}

	/**
	* Re-create the trail table of a project with the new column names
	*/
	private boolean alterTrailTable( String projectID ) throws DBException {
		
		ConnectionPool cp = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;
		String sql = null;
		
		// All steps share one statement. The trail rows are copied to <table>_temp and the foreign
		// keys pointing at the trail table are dropped. The table is then dropped and re-created
		// with new column names, the rows are copied back and the temp table is dropped. Last, the
		// indexes and foreign keys are added again.
		String table = projectID + "_trail";
		
		try {
			con = cp.checkout();
			stmt = con.createStatement();		
			
			String _database = schema.getProperty( "database" );		
			
			// type is used for the detail text column and timestamp for ts. Oracle gets DATE, MS
			// SQL and Sybase get DATETIME, and Sybase and Access lose ON DELETE CASCADE. The first
			// substring match wins.
			String type = "TEXT";
			String timestamp = "TIMESTAMP";
			String delete = "ON DELETE CASCADE";
			if (_database.indexOf("oracle")!=-1) {
				type="VARCHAR2(4000)";	
				timestamp = "DATE";
			} else if (_database.indexOf("mssql")!=-1) {   
				timestamp = "DATETIME";
			} else if ((_database.indexOf("sybase")!=-1)) {   
				timestamp = "DATETIME";
				delete = "";
			} else if (_database.indexOf("access")!=-1) {
				type="MEMO";		
				delete = "";				
			} else if (_database.indexOf("400")!=-1) {
				type="VARCHAR(10240)";		
			} else if (_database.indexOf("db2")!=-1) {
			    type="LONG VARCHAR";		
			} else if (_database.indexOf("pointbase")!=-1) {
			    type="CLOB(64K)";		
			}

			StringBuffer sb = new StringBuffer();
			// The temp table keeps the old column names so the rows survive dropping the original
			// table.
			sb.append("CREATE TABLE ").append(table).append("_temp (" );
			sb.append("trail_id INT NOT NULL," );
			sb.append("issue_id INT NOT NULL,") ;
			sb.append("issue_type VARCHAR(50),") ;
			sb.append("severity VARCHAR(50),");
			sb.append("priority VARCHAR(50),");
			sb.append("state VARCHAR(50) NOT NULL,"); 
			sb.append("author VARCHAR(50) NOT NULL,");
		    sb.append("responsible VARCHAR(50),");
		    sb.append("issue_description ").append(type).append(" NOT NULL,");
		    sb.append("ts ").append(timestamp).append(" NOT NULL,");
		    sb.append("cc_mail VARCHAR(255)");
		    sb.append(")");		    
			
			sql = sb.toString();
		    stmt.executeUpdate( sql );    
		    
		    sb = new StringBuffer();
		    sb.append("INSERT INTO ").append(table).append("_temp (" );
		    sb.append("trail_id, issue_id, issue_type, severity, priority, state, author, responsible, " );
		    sb.append("issue_description, ts, cc_mail)" );
		    sb.append( " SELECT ");
		    sb.append("trail_id, issue_id, issue_type, severity, priority, state, author, responsible, " );
		    sb.append("issue_description, ts, cc_mail" );
		    sb.append( " FROM " ).append(table);			    			    			  			    
			
		    sql = sb.toString();
		    stmt.executeUpdate( sql );
		    
		    // Constraints on other tables that refer to the trail table are dropped before the
		    // DROP TABLE below. That is <project>3 on <project>_file except on MySQL, plus
		    // <project>4 on <project>_detail on Oracle. Both are added back under the same names
		    // after the rebuild.
		    if ( _database.indexOf("mysql")==-1) {
				//drop fk
				removeFK(stmt, projectID, projectID+"3", projectID+"_file", _database );
			 }
				
			 if (_database.indexOf("oracle")!=-1) {
			 	removeFK(stmt, projectID, projectID+"4", projectID+"_detail", _database );
			 }	

		    sb = new StringBuffer();
		    sb.append("Drop table ").append(table);

			sql = sb.toString();
			stmt.executeUpdate( sql );
			System.out.println("\nRemoved the trail table to be re-created.....\n");
			
							
			sb = new StringBuffer();
			
			// Outside MySQL the new table gets constraint <project>9, a foreign key from entry_id
			// to the project's _entry table, which must already exist. delete is empty on Sybase
			// and Access.
			String str = "";
			if ( _database.indexOf("mysql")==-1) {
				str = ",CONSTRAINT " + projectID + "9";
				str = str + " FOREIGN KEY (entry_id) REFERENCES " + projectID + "_entry " + delete;
			}
						
			sb.append("CREATE TABLE ").append(table).append("(" );
			sb.append("trail_id INT NOT NULL," );
			sb.append("entry_id INT NOT NULL,") ;
			sb.append("category VARCHAR(50),") ;
			sb.append("severity VARCHAR(50),");
			sb.append("priority VARCHAR(50),");
			sb.append("state VARCHAR(50) NOT NULL,"); 
			sb.append("author VARCHAR(50) NOT NULL,");
		    sb.append("responsible VARCHAR(50),");
		    sb.append("detail ").append(type).append(" NOT NULL,");
		    sb.append("ts ").append(timestamp).append(" NOT NULL,");
		    sb.append("cc_mail VARCHAR(255),");		    
		    sb.append("PRIMARY KEY (trail_id) ");
		    sb.append(str).append(")");                                   
		    
		    sql = sb.toString();
			stmt.executeUpdate( sql );
			
			
		    sb = new StringBuffer();
		    // Rows are copied back by position with three renames: issue_id to entry_id,
		    // issue_type to category and issue_description to detail.
		    sb.append("INSERT INTO ").append(table).append("(" );
		    sb.append("trail_id, entry_id, category, severity, priority, state, author, responsible, " );
		    sb.append("detail, ts, cc_mail)" );
		    sb.append( " SELECT ");
		    sb.append("trail_id, issue_id, issue_type, severity, priority, state, author, responsible, " );
		    sb.append("issue_description, ts, cc_mail" );
		    sb.append( " FROM " ).append(table).append("_temp");			    			    			  			    
			
		    sql = sb.toString();
		    stmt.executeUpdate( sql );
			
		    sb = new StringBuffer();
		    sb.append("Drop table ").append(table).append("_temp" );
		    
		    sql = sb.toString();
			stmt.executeUpdate( sql );	    		    
						    		    	
			//indexes
			String index = "CREATE INDEX " + projectID + "1 ON " + projectID + "_trail (entry_id)";
			stmt.executeUpdate( index );
		    index = "CREATE INDEX " + projectID + "7 ON " +  projectID + "_trail (ts DESC)";
			stmt.executeUpdate( index );
		    		    
			//create constraint
			if ( _database.indexOf("mysql")==-1) {
				// addFK re-creates each dropped constraint under its old name, on trail_id
				// referencing the rebuilt trail table.
				addFK(stmt, projectID, projectID+"3", projectID+"_file", _database );
			}
				
			if (_database.indexOf("oracle")!=-1) {
			 	addFK(stmt, projectID, projectID+"4", projectID+"_detail", _database );
			}	
		    
		    
						
			// A SQLException at any step prints the statement being run and is rethrown as
			// DBException, which ends doPatch.
			con.commit();
			stmt.close();
			System.out.println("\nRe-created trail tables succeeded .....\n");
			return true;
		} catch (SQLException e) {
			System.out.println(sql);
			throw new DBException(e);
		} 
		finally { 
			close(stmt);
			if (con != null) {
				cp.checkin(con);  
			}
		}
		
	}
	
	/**
	 * Builds and runs one ALTER TABLE and leaves errors to the caller. A database value containing
	 * "microsoft" gets the bare DROP form, any other the DROP CONSTRAINT form: for key "bz3" and
	 * refTable "bz_file" that is "alter table bz_file DROP CONSTRAINT bz3".
	 */
	private void removeFK(Statement stmt, String projectID, String key, String refTable, String _database)  throws SQLException {
	    //drop fk
		String cmds = "alter table " + refTable;
		String cmd = null;
		if (_database.indexOf("microsoft")!=-1) {
			cmd = cmds + " DROP " + key;				
		} else {
			cmd = cmds + " DROP CONSTRAINT " + key;
		}
		stmt.executeUpdate( cmd );
	}
	
	/**
	 * For project "bz", key "bz3" and refTable "bz_file", this runs "alter table bz_file ADD
	 * CONSTRAINT bz3 FOREIGN KEY(trail_id) REFERENCES bz_trail ON DELETE CASCADE". Access and
	 * Sybase get no ON DELETE clause.
	 */
	private void addFK(Statement stmt, String projectID, String key, String refTable, String _database)  throws SQLException {
		String delete = "ON DELETE CASCADE";
		if ((_database.indexOf("access")!=-1) || (_database.indexOf("sybase")!=-1)) {
			delete = "";
		}
		String cmd = "alter table " + refTable;
		cmd = cmd + " ADD CONSTRAINT " + key;
		cmd = cmd + " FOREIGN KEY(trail_id)";
		cmd = cmd + " REFERENCES " + projectID + "_trail " + delete;
		stmt.executeUpdate( cmd );
	}		
	
	/**
	* Reset sequence
	*/
	private void resetSequence( String projectID ) throws DBException {
		
		ConnectionPool cp = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;
		String sql = null;
		
		try {
  			con = cp.checkout();
  			stmt = con.createStatement();    
  			
  			// Only SEQ_NAME changes, from <project>_issue_seq to <project>_entry_seq, so the row's
  			// other columns stay as they were. If no row has the old name, nothing is updated and
  			// no error is raised.
  			StringBuffer sb = new StringBuffer("UPDATE SEQUENCE SET ");
			sb.append("SEQ_NAME=");
			sb.append("'").append(projectID).append("_entry_seq'");
			sb.append("WHERE SEQ_NAME=");
			sb.append("'").append(projectID).append("_issue_seq'");
  			
  			sql = sb.toString();
    		stmt.executeUpdate( sql );			
			
			con.commit();
			stmt.close();
			System.out.println("\nReset sequence for " + projectID + "_issue .....\n");
		} catch (SQLException e) {
			System.out.println(sql);
			throw new DBException(e);
		} 
		finally { 
			close(stmt);
			if (con != null) {
				cp.checkin(con);  
			}
		}
		
	}
	
	/**
	 * Renumbers field 11 to 19 and field 12 to 20, both in the number column and in the label, in
	 * line with the column copy in createEntryTable. All six updates share one commit, and a
	 * failure is rethrown as DBException.
	 */
	private void resetField() throws DBException {
		ConnectionPool cp = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;
		
		try {
  			con = cp.checkout();
  			stmt = con.createStatement();    
  			
			stmt.executeUpdate("UPDATE fieldset SET field_name=19 WHERE field_name=11");
			stmt.executeUpdate("UPDATE fieldset SET field_name=20 WHERE field_name=12");
			
			stmt.executeUpdate("UPDATE fieldname SET field_name=19 WHERE field_name=11");
			stmt.executeUpdate("UPDATE fieldname SET field_name=20 WHERE field_name=12");
			
			stmt.executeUpdate("UPDATE fieldname SET field_label='field_19' WHERE field_label='field_11'");
			stmt.executeUpdate("UPDATE fieldname SET field_label='field_20' WHERE field_label='field_12'");
			
			con.commit();
			stmt.close();			
			System.out.println("\nReset 11 and 12 in fieldset and field name ...\n");			
		} catch (SQLException e) {
			throw new DBException(e);
		} 
		finally { 
			close(stmt);
			if (con != null) {
				cp.checkin(con);  
			}
		}	
	
	}
	
	/**
	 * A failed drop is only logged, so doPatch carries on with the next project and that issue
	 * table stays.
	 */
	private void removeIssueTable(String projectID) throws DBException {
		ConnectionPool cp = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;
		
		try {
  			con = cp.checkout();
  			stmt = con.createStatement();    
  			
  			StringBuffer sb = new StringBuffer("drop table ");
			sb.append(projectID).append("_issue");
  			
  			String sql = sb.toString();
    		stmt.executeUpdate( sql );			
			
			con.commit();
			stmt.close();
			System.out.println("\nDropped table " + projectID + "_issue .....\n");
		} catch (SQLException e) {	
			Log.info(e.getMessage());
		} 
		finally { 
			close(stmt);
			if (con != null) {
				cp.checkin(con);  
			}
		}		
			
	}	
	
			
}
