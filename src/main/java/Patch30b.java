/*
 * Rebuilds the shared assignment table to rename project_area to assignable and area_order to
 * sort_order. Rows are copied out to assignment_temp, the table is dropped and re-created, and the
 * rows are copied back. It extends DatabaseEntity rather than Patch, so it keeps its own schema
 * and log fields. All statements run on one pooled connection and are committed together at the
 * end. doPatch returns true on success, and any SQLException is rethrown as DBException.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseEntity;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Patch that re-creates the assignment table with the new column names.
 */

public class Patch30b extends DatabaseEntity {
	
	private Log log;
	private Properties schema;
	
	/**Create the patch
     * @param schema properties loaded from a schema properties file.
    */
	public Patch30b(Properties schema, Log log) {
		super();
		this.schema = schema;
		this.log = log;
	}

   /**
    * Alter the assignment table
   */
	public boolean doPatch() throws DBException {			
		return alterTable();		
	}	


	/**
	* Alter assignment table
	*/
	private boolean alterTable() throws DBException {
		
		ConnectionPool cp = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;
		
		String sql = null;
		
		try {
			con = cp.checkout();
			stmt = con.createStatement();
			StringBuffer sb = new StringBuffer();
			// The temp table keeps the old column names and has no keys, so every existing row can
			// be copied into it.
			sb.append("CREATE TABLE assignment_temp (" );
			sb.append("project_id VARCHAR(50) NOT NULL,");
			sb.append("project_area VARCHAR(200) NOT NULL,");
			sb.append("person_id INT NOT NULL,");
		    sb.append("area_order INT NOT NULL)");
		    
			sql = sb.toString();
			stmt.executeUpdate( sql );	

		    sb = new StringBuffer();
		    sb.append("INSERT INTO ").append("assignment_temp (" );
		    sb.append("project_id, project_area, person_id, area_order)" );
		    sb.append( " SELECT ");
		    sb.append("project_id, project_area, person_id, area_order " );
		    sb.append( "FROM " ).append("assignment");			    			    			  			    
			
		    sql = sb.toString();
		    stmt.executeUpdate( sql );           

		    sql = "Drop table assignment";
			stmt.executeUpdate( sql );
			
			String _database = schema.getProperty( "database" );	
			String delete = "ON DELETE CASCADE";		
			if ((_database.indexOf("access")!=-1) || (_database.indexOf("sybase")!=-1)) {
				delete = "";
			}			

			// Outside MySQL two foreign keys are added, to project and to person. The delete
			// clause follows only the person reference and is empty on Access and Sybase.
			String str = "";
			if ( _database.indexOf("mysql")==-1) {
				str = ",CONSTRAINT assignment_project";
				str = str + " FOREIGN KEY (project_id) REFERENCES project,";
				str = str + "CONSTRAINT assignment_person";
				str = str + " FOREIGN KEY (person_id) REFERENCES person " + delete; 
			}
			
			sb = new StringBuffer();
			sb.append("CREATE TABLE assignment (" );
			sb.append("project_id VARCHAR(50) NOT NULL,");
		    sb.append("assignable VARCHAR(200) NOT NULL,");
		    sb.append("person_id INT NOT NULL,");
		    sb.append("sort_order INT NOT NULL,");
		    // With the composite primary key, two old rows sharing project_id and project_area
		    // make the copy-back insert fail, and that failure is rethrown as DBException.
		    sb.append("CONSTRAINT assignment_pk PRIMARY KEY (project_id, assignable) ");
		    sb.append(str).append(")");                                   
		    
		    sql = sb.toString();
			stmt.executeUpdate( sql );  

		    sb = new StringBuffer();
		    sb.append("INSERT INTO ").append("assignment (" );
		    sb.append("project_id, assignable, person_id, sort_order)" );
		    sb.append( " SELECT ");
		    // Columns map by position: project_area goes to assignable and area_order to
		    // sort_order.
		    sb.append("project_id, project_area, person_id, area_order " );
		    sb.append( "FROM " ).append("assignment_temp");			    			    			  			    
			
		    sql = sb.toString();
		    stmt.executeUpdate( sql );	
			
		    sql = "Drop table assignment_temp";
			stmt.executeUpdate( sql );			    		    


			con.commit();
			stmt.close();
			System.out.println("\nAlter assignment table succeeded .....\n");
			return true;
		} catch (SQLException e) {
			// sql holds the statement that failed, and the error is rethrown as DBException.
			System.out.println( "Error:\n" + sql );
			e.printStackTrace();
			throw new DBException(e);
		} 
		finally { 
			close(stmt);
			if (con != null) {
				cp.checkin(con);  
			}
		}
		
	}	
			
}
